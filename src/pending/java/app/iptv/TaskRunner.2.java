// Parked part of app.iptv.TaskRunner: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of TaskRunner when its target compiles.
import android.os.Handler;
import android.util.Log;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import app.playback.PlaybackWatchdog;
import app.ui.LiveStreamChecker;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

// in: public final  void run(){
			case 7: {
				    // Periodic playback health check. It reposts itself on the monitor's handler
				    // every bufferingTimeoutMs for as long as monitor.stalled stays true, so
				    // clearing that flag ends the loop.
				    PlaybackWatchdog monitor = (PlaybackWatchdog)target;
                    if (monitor.stalled) {
                        LiveStreamChecker host = monitor.host;
                        ExoPlayer player = host.activity.player;
                        long interval = monitor.bufferingTimeoutMs;
                        Handler handler = monitor.handler;
                        if (player == null) {
                            // With no player yet, the check only reschedules itself and leaves
                            // every baseline untouched.
                            handler.postDelayed(this, interval);
                        } else {
                            // elapsedRealtime is monotonic and keeps counting during deep sleep,
                            // so every timeout below compares against this one reading.
                            long now = SystemClock.elapsedRealtime();
                            try {
                                int playbackState = player.getPlaybackState();
                                boolean playWhenReady = player.getPlayWhenReady();
                                boolean unknownDuration = host.isUnknownDuration();
                                // A nonzero suppression reason means the player holds playback
                                // back even though it wants to play. Such periods are treated like
                                // a pause, not a stall.
                                boolean suppressed = player.getPlaybackSuppressionReason() != 0;
                                boolean catchup = host.activity.isMediaSourceCatchup;
                                // Catch-up sources use the seek timeouts and live sources use the
                                // live timeouts.
                                long stallTimeout = catchup ? monitor.seekTimeoutMs : monitor.liveTimeoutMs;
                                long bufferingTimeout = catchup ? monitor.seekBufferingTimeoutMs : monitor.liveBufferingTimeoutMs;
                                DecoderCounters counters = player.getVideoDecoderCounters();
                                if (counters != null) {
                                    // The counters are refreshed before they are read. Without
                                    // counters the value is -1, which fails the >= 0 test below,
                                    // so frame freezes are then never timed.
                                    counters.ensureUpdated();
                                }
                                long renderedOutputBufferCount = counters != null ? counters.renderedOutputBufferCount : -1L;
                                // Stall timing runs only while the player wants to play and is not
                                // suppressed. Otherwise the else branch resets all baselines, so a
                                // pause is never counted as a stall.
                                if (playWhenReady && !suppressed) {
                                    // State 3 is Player.STATE_READY.
                                    if (playbackState == 3) {
                                        long currentPosition = player.getCurrentPosition();
                                        long bufferedPosition = player.getBufferedPosition();
                                        // -9223372036854775807L is the media3 C.TIME_UNSET marker.
                                        // An unknown buffered position counts as nothing buffered
                                        // ahead.
                                        long bufferedAhead = bufferedPosition == -9223372036854775807L
                                                ? 0L
                                                : bufferedPosition - currentPosition;
                                        long lastPosition = monitor.lastPlayTime;
                                        // Progress means moving more than 500 ms past the stored
                                        // position. Example: with lastPlayTime 10000, a position
                                        // of 10400 counts as not advancing, while 10600 counts as
                                        // progress and becomes the new baseline. Slow creeping
                                        // therefore adds up against a fixed baseline.
                                        if (lastPosition != -9223372036854775807L && currentPosition <= lastPosition + 500L) {
                                            // Position is not advancing while ready.
                                            if (bufferedAhead > 1500L) {
                                                // More than 1.5 s already buffered is treated as
                                                // healthy, so the stall clock restarts instead of
                                                // building up.
                                                monitor.lastStallTime = now;
                                            } else if (unknownDuration) {
                                                long lastProgress = monitor.lastStallTime;
                                                // lastStallTime marks the last progress. Resetting
                                                // it to now after a restart makes the next restart
                                                // wait a full stallTimeout again.
                                                if (lastProgress != -9223372036854775807L && now - lastProgress > stallTimeout) {
                                                    if (catchup) {
                                                        VideoPlayerActivity_TV activity = host.activity;
                                                        // For catch-up sources the restart happens only when
                                                        // acquireRateLimit returns false. Live sources
                                                        // restart without that call.
                                                        if (!activity.getPlaybackHelper().acquireRateLimit(activity, "position-stall")) {
                                                            host.activity.restartStream("position-stall");
                                                        }
                                                    } else {
                                                        host.activity.restartStream("position-stall");
                                                    }
                                                    monitor.lastStallTime = now;
                                                }
                                            }
                                        } else {
                                            // The position moved, so both the position baseline
                                            // and the progress time are updated.
                                            monitor.lastPlayTime = currentPosition;
                                            monitor.lastStallTime = now;
                                            // Position advances; watch whether video frames are still rendered.
                                            if (renderedOutputBufferCount > monitor.pendingSeekIndex) {
                                                monitor.pendingSeekIndex = renderedOutputBufferCount;
                                                monitor.bytesLoaded = 0L;
                                            } else if (renderedOutputBufferCount >= 0L) {
                                                long frozenSince = monitor.bytesLoaded;
                                                if (frozenSince == 0L) {
                                                    // The first sample without new frames starts the
                                                    // freeze clock.
                                                    monitor.bytesLoaded = now;
                                                } else if (now - frozenSince > monitor.frameStallTimeoutMs
                                                        && now - monitor.lastBytesTime > monitor.nudgeIntervalMs) {
                                                    // A nudge needs two conditions: a freeze longer than
                                                    // frameStallTimeoutMs, and a last nudge
                                                    // (lastBytesTime) older than nudgeIntervalMs.
                                                    // Example: with 3000 and 10000, a freeze starting at
                                                    // t=0 is nudged at a 3500 sample, and the next nudge
                                                    // cannot come before 13500.
                                                    boolean nudged = host.activity.nudgeVideoRenderer();
                                                    if (nudged) {
                                                        Log.w("PlaybackHealthMonitor", "Playback health: nudge surface/video renderer after stall");
                                                    } else {
                                                        Log.w("PlaybackHealthMonitor", "Playback health: nudge skipped (no surface/player)");
                                                    }
                                                    // After a nudge, the nudge time, the freeze start
                                                    // and the frame baseline all restart from this
                                                    // sample.
                                                    monitor.lastBytesTime = now;
                                                    monitor.bytesLoaded = now;
                                                    monitor.pendingSeekIndex = renderedOutputBufferCount;
                                                }
                                            }
                                        }
                                        // Every ready sample clears the buffering start, so each
                                        // buffering spell is timed from its own beginning.
                                        monitor.lastReadyTime = -9223372036854775807L;
                                    } else if (playbackState == 2 && playWhenReady) {
                                        long bufferingSince = monitor.lastReadyTime;
                                        if (bufferingSince == -9223372036854775807L) {
                                            // The first buffering sample records when buffering
                                            // began.
                                            monitor.lastReadyTime = now;
                                        } else if (unknownDuration && now - bufferingSince > bufferingTimeout) {
                                            if (catchup) {
                                                VideoPlayerActivity_TV activity = host.activity;
                                                if (!activity.getPlaybackHelper().acquireRateLimit(activity, "buffering-timeout")) {
                                                    host.activity.restartStream("buffering-timeout");
                                                }
                                            } else {
                                                host.activity.restartStream("buffering-timeout");
                                            }
                                            monitor.lastReadyTime = now;
                                        }
                                    } else if (playbackState == 4 && playWhenReady && unknownDuration && catchup) {
                                        VideoPlayerActivity_TV activity = host.activity;
                                        if (!activity.getPlaybackHelper().acquireRateLimit(activity, "ended-monitor")) {
                                            host.activity.restartStream("ended-monitor");
                                        }
                                    }
                                } else {
                                    // Paused or suppressed: every baseline is reset to the current
                                    // time, position and frame count, so the time spent here never
                                    // counts toward a timeout.
                                    monitor.lastReadyTime = -9223372036854775807L;
                                    monitor.lastStallTime = now;
                                    monitor.lastPlayTime = player.getCurrentPosition();
                                    monitor.bytesLoaded = 0L;
                                    monitor.pendingSeekIndex = renderedOutputBufferCount;
                                }
                            } catch (Exception e) {
                                // Errors are logged and not rethrown, so one failing sample does
                                // not stop the loop.
                                Log.w("PlaybackHealthMonitor", "Playback health monitor error", e);
                            } finally {
                                // The flag is read again after the check, so the loop continues
                                // after an exception but stops if the flag was cleared during this
                                // run.
                                if (monitor.stalled) {
                                    handler.postDelayed(this, interval);
                                }
                            }
                        }
                    }
				break;
			}

// in: class body of TaskRunner
			case 0: {
				// The channel's idle timer is cancelled every time, but the resolver is refreshed
				// only once the channel has started.
				Channel channel=((ChannelTask)target).channel;
				channel.idleTimer.cancel();
				if (channel.started) {
					channel.resolver.refresh();
				}
				break;
			}
			case 1: {
				Transport transport=((TransportTask)target).transport;
				// Shutdown is passed to the transport's own executor as a kind-0 TransportRunnable
				// carrying Channel.SHUTDOWN_STATUS, not run on this thread.
				TransportRunnable runnable=new TransportRunnable(transport, Channel.SHUTDOWN_STATUS, 0);
				transport.executor.execute(runnable);
				break;
			}
			case 2: {
				ReconnectTask reconnectTask=(ReconnectTask)target;
                        // The stored future is cleared before reconnecting, so the task no longer
                        // counts as scheduled. A reconnect happens only while the state is still
                        // active.
                        reconnectTask.pendingFuture = null;
                        if (reconnectTask.state.isActive()) {
                            reconnectTask.reconnect();
                        }

				break;
			}
			case 3: {
				ListenerRef listenerRef=(ListenerRef)target;
				((rpcapi.StateListener)listenerRef.listener).onStateChanged();
				break;
			}
			case 4: {
					CallController controller=(CallController)target;
						// Once the controller is closed, its listener no longer receives onReady.
						if (!controller.closed) {
								controller.listener.onReady();
				}
				break;
			}
			case 5: {
				DispatchTask dispatchTask=(DispatchTask)target;
				((CallController)dispatchTask.source.owner).dispatch(dispatchTask.context);
				break;
			}
			case 6:
				((StreamWriter)target).flush();
				break;
			case 8: {
				http2.SocketSink socketSink=(http2.SocketSink)target;
				http2.Http2Connection connection = socketSink.connection;
                // Teardown runs in a fixed order: flush buffered bytes, close the sink, close the
                // socket. Each step has its own try, so a failure in one does not skip the later
                // ones. onException can therefore be called up to three times.
                try {
					bytes.ByteSink sink = socketSink.sink;
					if (sink != null) {
						bytes.ByteQueue buffer = socketSink.buffer;
						long size = buffer.size;
						// An empty buffer is not written, but the sink and socket are still
						// closed.
						if (size > 0L) {
							sink.write(size, buffer);
						}
					}
				}
				catch (IOException e) {
                    connection.onException(e);
                }
                try {
					bytes.ByteSink sink = socketSink.sink;
					if (sink != null) {
						sink.close();
					}
				}
				catch (IOException e) {
                    connection.onException(e);
                }
                try {
					Socket socket = socketSink.socket;
					if (socket != null) {
						socket.close();
					}
				}
				catch (IOException e) {
                    connection.onException(e);
                }
				break;
			}
			case 9: {
				ProgressCallback callback=(ProgressCallback)target;
				long current=callback.value;
				// Math.max keeps an overflow from shrinking the limit. For example, 1000 becomes
				// 2000, but for 2^62 the doubled value wraps to Long.MIN_VALUE, so the value stays
				// the same.
				long increased=Math.max(2L*current,current);
				ParseTargets targets=(ParseTargets)callback.owner;
				// compareAndSet applies the new value only if no other thread changed it since it
				// was read. A lost race changes nothing and logs nothing.
				if(targets.current.compareAndSet(current,increased)) {
					ParseTargets.logger.log(Level.WARNING,"Increased {0} to {1}",new Object[]{targets.name,increased});
			}
				break;
			}
			case 10: {
				http2.Http2Connection connection=(http2.Http2Connection)target;
					// The write task is started first. Then, under the connection lock, the stream
					// limit is lifted to Integer.MAX_VALUE and pending streams are started as one
					// step relative to other holders of that lock.
					connection.writeExecutor.execute(connection.writeTask);
					synchronized (((http2.Http2Connection)target).lock) {
						((http2.Http2Connection)target).streamLimit = Integer.MAX_VALUE;
							((http2.Http2Connection)target).startPendingStreams();
					}
				break;
			}

// in: class body of TaskRunner
			case 12: {
				androidx.emoji2.text.t_2 cleaner = (androidx.emoji2.text.t_2)target;
				// This returns only when interrupted. Until then it blocks on the reference queue
				// and occupies its thread.
				while (true) {
					try {
						while (true) {
							// Each reference removed from the queue is cast to
							// cache.ResourceReference and passed to u0. Only such references may
							// reach this queue, because any other type fails the cast and ends the
							// thread.
							cleaner.u0((cache.ResourceReference)((ReferenceQueue)cleaner.d).remove());
						}
					} catch (InterruptedException e) {
						// The interrupt flag is set again so code further up the stack can see it.
						// The return then leaves run.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			default: {
				// Any kind without its own case runs one auto-scroll animation frame. It reposts
				// itself until animating is cleared.
				scroll.AutoScroller autoScroller = (scroll.AutoScroller)target;
				if( autoScroller.animating ){
									boolean needsReset = autoScroller.needsReset;
									scroll.ClampedScroller scroller = autoScroller.scroller;
									if( needsReset ){
										// A pending reset restarts the scroller's timing at the
										// current animation time. A stopTime of -1 means no stop
										// has been requested yet.
										autoScroller.needsReset = false;
										long startTime = AnimationUtils.currentAnimationTimeMillis();
										scroller.startTime = startTime;
										scroller.stopTime = -1L;
										scroller.lastDeltaTime = startTime;
										scroller.stopValue = 0.5f;
									}
									// The animation ends once the ramp-down after a requested stop
									// has fully elapsed, or when shouldAnimate turns false.
									// Clearing animating stops further reposts.
									if( (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration) || ! autoScroller.shouldAnimate() ){
										autoScroller.animating = false;
									}else{
										boolean needsCancel = autoScroller.needsCancel;
										View view = autoScroller.view;
										if( needsCancel ){
												autoScroller.needsCancel = false;
											// A single touch-cancel event (action 3 is
											// MotionEvent.ACTION_CANCEL) is sent before the first
											// scroll so the view drops its pending touch handling.
											// The event is then recycled to its pool.
											long eventTime = SystemClock.uptimeMillis();
													MotionEvent cancelEvent = MotionEvent.obtain( eventTime, eventTime, 3,
													0.0f, 0.0f, 0);
												view.onTouchEvent( cancelEvent );
												cancelEvent.recycle();
										}
										// A lastDeltaTime of 0 means the scroller was never
										// started, so no elapsed time can be measured.
										if( scroller.lastDeltaTime == 0L ){
											throw new RuntimeException("Cannot compute scroll delta before calling start()");
										}
										long currentTime = AnimationUtils.currentAnimationTimeMillis();
										float value = scroller.getValueAt(currentTime);
										long elapsed = currentTime - scroller.lastDeltaTime;
										scroller.lastDeltaTime = currentTime;
										// The step is elapsed × 4v(1−v) × deltaY, truncated to
										// int. Example: 16 ms at v = 0.5 with deltaY 2 gives 16 ×
										// 1 × 2 = 32 px, while v = 1 gives 0.
										int delta=(int)(elapsed*(value*4.0f + -4.0f*value*value)*scroller.deltaY);
										autoScroller.listView.scrollListBy(delta);
									// Reposting on the next animation frame keeps the scroll going
									// frame by frame.
									view.postOnAnimation(this);
									}
				}
				break;
			}
