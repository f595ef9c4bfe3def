// Parked part of app.callback2.MultiTargetCallback: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of MultiTargetCallback when its target compiles.
import android.view.Window;
import androidx.leanback.widget.b1_2;
import androidx.leanback.widget.c0_2;
import androidx.leanback.widget.g0_2;
import androidx.leanback.widget.k_2;
import androidx.leanback.widget.l_2;
import androidx.recyclerview.widget.n0_2;
import c4.LottieCompositionFactory;
import c4.LottieResult;
import com.bumptech.glide.p_2;
import com.google.gson.internal.q_2;
import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.QRConnectionFragment;
import d3.ReflectionLogger;
import app.support.NetworkClient;
import app.ui.ActivityRunnable;
import app.ui.DaySelectorAdapter;
import app.ui.EpgStore;
import app.ui.ProgramListAdapter;
import h0.ChildLayoutParams;
import i.DecorMenuHolder;
import i.MenuItemEntry;
import i9.CipherProvider;
import i9.ProgressCallback;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import n.MenuBuilder;
import n.MenuPresenterCallback;
import n.SubMenuBuilder;
import n5.BufferPool;
import o.MenuCallback;
import o.OverflowMenuHelper;
import o4.DebugLog;
import oc.ProviderLink;
import p6.ComponentBuilder;
import p6.ComponentFactory;
import app.iptv.IptvRepository;
import q5.RefreshListener;
import q8.AppModule;
import r6.ProviderUtils;
import rc.ContinuationCallback;
import rd.ProgramDate;
import t9.ReflectionUtils;
import u2.LazyFactory;
import app.cloudsync.InputFocusHelper;
import v0.InsetsCompat;
import v0.InsetsHolder;
import v0.InsetsListener;
import v0.ViewCompatHelper;
import v4.LifecycleHook;
import v7.TransitionListener;
import w0.ResultCallback;

// in: public void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
            case 19:
                // A close on a submenu is handled as a close of its root menu, and the panel is
                // looked up by that root.
                MenuBuilder rootMenu = menuBuilder.getRootMenu();
                int i = 0;
                boolean z2 = rootMenu != menuBuilder;
                if (z2) {
                    menuBuilder = rootMenu;
                }
                DecorMenuHolder decorMenuHolder = (DecorMenuHolder) this.target;
                MenuItemEntry[] menuItemEntryArr = decorMenuHolder.panels;
                int length = menuItemEntryArr != null ? menuItemEntryArr.length : 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    MenuItemEntry menuItemEntry = menuItemEntryArr[i];
                    // Null slots and panels for other menus are skipped. A null or empty panel
                    // array means nothing is closed. Only the first matching panel is acted on.
                    if (menuItemEntry == null || menuItemEntry.menu != menuBuilder) {
                        i++;
                    } else if (menuItemEntry != null) {
                        // Coming from a submenu, the panel is reported closed with the root menu
                        // and then closed with true. Otherwise the caller's flag is passed
                        // through.
                        if (z2) {
                            decorMenuHolder.onPanelClosed(menuItemEntry.featureId, menuItemEntry, rootMenu);
                            decorMenuHolder.closePanel(menuItemEntry, true);
                            return;
                        } else {
                            decorMenuHolder.closePanel(menuItemEntry, z);
                            return;
                        }
                    }
                }
                return;

// in: public void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
            default:
                // Closing a submenu first closes its whole root menu. The close is then forwarded
                // if a callback is set.
                if (menuBuilder instanceof SubMenuBuilder) {
                    ((SubMenuBuilder) menuBuilder).parentMenu.getRootMenu().close(false);
                }
                MenuPresenterCallback menuPresenterCallback = ((OverflowMenuHelper) this.target).callback;
                if (menuPresenterCallback != null) {
                    menuPresenterCallback.onCloseMenu(menuBuilder, z);
                    return;
                }
                return;

// in: public boolean onOpenSubMenu(MenuBuilder menuBuilder) {
            case 19:
                // Only the root menu notifies the window callback, and only with an action bar and
                // before destruction. Both paths return true.
                if (menuBuilder == menuBuilder.getRootMenu()) {
                    DecorMenuHolder decorMenuHolder = (DecorMenuHolder) this.target;
                    if (decorMenuHolder.hasActionBar) {
                        Window.Callback callback = decorMenuHolder.window.getCallback();
                        if (callback != null && !decorMenuHolder.destroyed) {
                            callback.onMenuOpened(108, menuBuilder);
                        }
                    }
                    return true;
                }
                return true;

// in: public boolean onOpenSubMenu(MenuBuilder menuBuilder) {
            default:
                OverflowMenuHelper overflowMenuHelper = (OverflowMenuHelper) this.target;
                // Returns false for the helper's own menu. Any other menu is cast to
                // SubMenuBuilder and its item id is recorded before forwarding. Without a callback
                // the result is false.
                if (menuBuilder == overflowMenuHelper.menu) {
                    return false;
                }
                overflowMenuHelper.openSubMenuId = ((SubMenuBuilder) menuBuilder).item.itemId;
                MenuPresenterCallback menuPresenterCallback = overflowMenuHelper.callback;
                return menuPresenterCallback != null ? menuPresenterCallback.onOpenSubMenu(menuBuilder) : false;

// in: public void onAccessDenied() {
            default:
                Log.d("VideoPlayerActivity_TV", "Acc\u00e8s aux panneaux lat\u00e9raux refus\u00e9 - utilisateur non premium");
                break;

// in: public void onAccessGranted() {
            default:
                VideoPlayerActivity_TV videoPlayerActivity_TV = (VideoPlayerActivity_TV) this.target;
                // Nothing happens when the list view is missing or the program list is already
                // showing, so repeated presses do not reset the date again.
                if (videoPlayerActivity_TV.channelListView2 == null || videoPlayerActivity_TV.inEpgMode) {
                    return;
                }
                Log.d("VideoPlayerActivity_TV", "Affichage de la liste des programmes - R\u00e9initialisation \u00e0 aujourd'hui");
                videoPlayerActivity_TV.inEpgMode = true;
                // Each opening resets the selected date to now in the zone given by TimeZoneGuard.
                ProgramDate now = ProgramDate.of(TimeZoneGuard.zoneOf(videoPlayerActivity_TV));
                videoPlayerActivity_TV.selectedDate = now;
                DaySelectorAdapter daySelectorAdapter = videoPlayerActivity_TV.channelAdapter4;
                if (daySelectorAdapter != null) {
                    daySelectorAdapter.setSelectedDate(VideoPlayerActivity_TV.toLocalDate(now));
                }
                ChaineTVEntity channel = videoPlayerActivity_TV.currentChannel;
                // With no current channel, the lists are emptied and only the subtitle view is
                // shown; no EPG is loaded.
                if (channel != null) {
                    videoPlayerActivity_TV.scrollToDate(channel);
                } else {
                    n0_2 channelListAdapter = videoPlayerActivity_TV.channelAdapter4;
                    if (channelListAdapter != null) {
                        channelListAdapter.f(new ArrayList());
                    }
                }
                videoPlayerActivity_TV.channelListView2.setVisibility(0);
                videoPlayerActivity_TV.channelListView2.startAnimation(videoPlayerActivity_TV.channelListFadeInAnimation);
                ChaineTVEntity channel2 = videoPlayerActivity_TV.currentChannel;
                if (channel2 != null) {
                    TextView textView = videoPlayerActivity_TV.channelNameView;
                    if (textView != null) {
                        textView.setText(VideoPlayerActivity_TV.formatChannelTitle(channel2));
                    }
                    ImageView imageView = videoPlayerActivity_TV.iconImageView;
                    if (imageView != null && videoPlayerActivity_TV.currentChannel.logoUrl != null) {
                        ((p_2) com.bumptech.glide.c_2.e(imageView).l(videoPlayerActivity_TV.currentChannel.logoUrl).f(R.drawable.ic_channels)).G(videoPlayerActivity_TV.iconImageView);
                    }
                    videoPlayerActivity_TV.loadEpgFor(videoPlayerActivity_TV.currentChannel, videoPlayerActivity_TV.selectedDate);
                    return;
                }
                View view = videoPlayerActivity_TV.subtitleTextView;
                if (view != null) {
                    view.setVisibility(0);
                }
                View view2 = videoPlayerActivity_TV.categoryListView;
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                View view3 = videoPlayerActivity_TV.loadingProgress;
                if (view3 != null) {
                    view3.setVisibility(8);
                }
                ProgramListAdapter programListAdapter = videoPlayerActivity_TV.channelAdapter5;
                if (programListAdapter != null) {
                    programListAdapter.setPrograms(new ArrayList(), null);
                    return;
                }
                return;

// in: public Object t() {
            case 6:
                Class cls = (Class) this.target;
                try {
                    // Kind 6 goes through q_2.a. Any failure is wrapped with advice on registering
                    // an InstanceCreator or TypeAdapter.
                    return q_2.a.a(cls);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to create instance of " + cls + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e);
                }

// in: public Object t() {
            default:
                Constructor constructor = (Constructor) this.target;
                try {
                    // Passing null gives an empty argument list. An InvocationTargetException is
                    // rethrown with the constructor's own exception as the cause.
                    return constructor.newInstance(null);
                } catch (InstantiationException e2) {
                    StringBuilder sb = new StringBuilder("Failed to invoke constructor '");
                    sb.append(ReflectionUtils.describe(constructor));
                    throw new RuntimeException(sb.append("' with no args").toString(), e2);
                } catch (InvocationTargetException e3) {
                    StringBuilder sb2 = new StringBuilder("Failed to invoke constructor '");
                    sb2.append(ReflectionUtils.describe(constructor));
                    throw new RuntimeException(sb2.append("' with no args").toString(), e3.getCause());
                } catch (IllegalAccessException e4) {
                    ReflectionLogger reflectionLogger = ReflectionUtils.LOGGER;
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e4);
                }

// in: class body of MultiTargetCallback
    /**
     * The argument is the kind, not a size. Kinds 16, 20 and 23 get an empty LinkedHashSet, an
     * AtomicInteger at 0 and an empty ArrayList. Every other kind gets the 8-byte ByteBuffer that
     * updateDiskCacheKey writes into.
     */
    public MultiTargetCallback(int size) {
        this.kind = size;
        switch (size) {
            case 16:
                this.target = new LinkedHashSet();
                return;
            case 20:
                this.target = new AtomicInteger(0);
                return;
            case 23:
                this.target = new ArrayList();
                return;
            default:
                this.target = ByteBuffer.allocate(8);
                return;
        }
    }

    /**
     * The boolean is ignored and target stays null. Methods that cast or read target must not be
     * reached through this instance; buildComponent, for one, throws.
     */
    public MultiTargetCallback(int color, boolean z) {
        this.kind = color;
    }


// in: class body of MultiTargetCallback
    /**
     * The kind is 0 and the target is the cache, which loadCompositionFromStream casts back to
     * NetworkCache.
     */
    public MultiTargetCallback(NetworkCache cache, NetworkClient client) {
        this.kind = 0;
        this.target = cache;
    }

    private final void doNothing() {}

    @Override // n.MenuPresenterCallback
    public void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
        switch (this.kind) {
        }
    }

// in: class body of MultiTargetCallback
    @Override
    public void updateDiskCacheKey(byte[] bs, Object value, MessageDigest digest) {
        Long l = (Long) value;
        digest.update(bs);
        // The 8-byte buffer is shared by every call on this instance, so it is locked while it is
        // rewound and filled. Without the lock, two threads writing at once could mix their bytes
        // into each other's digest.
        synchronized ((ByteBuffer) this.target) {
            ((Buffer) (ByteBuffer) this.target).position(0);
            // The digest receives the key bytes first, then the long in big-endian order. For 1L
            // that is seven zero bytes and then 0x01.
            digest.update(((ByteBuffer) this.target).putLong(l.longValue()).array());
            return;
        }
    }

// in: class body of MultiTargetCallback
    @Override
    public boolean onPageOrDrawerAction(View view) {
        switch (this.kind) {
            case 10:
                ViewPager2 viewPager2 = (ViewPager2) view;
                // Kind 10 targets the item before the current one. The move happens only when u is
                // set, but the action is reported as handled either way.
                int currentItem = viewPager2.getCurrentItem() - 1;
                ViewPager2 viewPager22 = (ViewPager2) ((androidx.emoji2.text.t_2) this.target).e;
                if (viewPager22.u) {
                    viewPager22.c(currentItem);
                    return true;
                }
                return true;
            default:
                DrawerLayout drawerLayout = (DrawerLayout) this.target;
                // Returns false when p rejects the view or j reports 2. Otherwise c is called on
                // the view and the action is reported as handled.
                if (!DrawerLayout.p(view) || drawerLayout.j(view) == 2) {
                    return false;
                }
                drawerLayout.c(view, true);
                return true;
        }
    }

    @Override // n.MenuPresenterCallback
    public boolean onOpenSubMenu(MenuBuilder menuBuilder) {
        switch (this.kind) {
        }
    }

    @Override
    public boolean g(int i, Rect rect) {
        BrowseSupportFragment browseSupportFragment = (BrowseSupportFragment) this.target;
        if (browseSupportFragment.getChildFragmentManager().I) {
            return true;
        }
        if (browseSupportFragment.O && browseSupportFragment.N) {
            Fragment fragment = browseSupportFragment.G;
            if (fragment != null && fragment.getView() != null && browseSupportFragment.G.getView().requestFocus(i, rect)) {
                return true;
            }
        }
        Fragment fragment2 = browseSupportFragment.F;
        if (fragment2 != null && fragment2.getView() != null && browseSupportFragment.F.getView().requestFocus(i, rect)) {
            return true;
        }
        View view = browseSupportFragment.c;
        return view != null && view.requestFocus(i, rect);
    }

    @Override
    public void h() {
        ((GuidedStepSupportFragment) this.target).c.getClass();
    }

    @Override
    public void k(View view) {
        BrowseSupportFragment browseSupportFragment = (BrowseSupportFragment) this.target;
        if (browseSupportFragment.getChildFragmentManager().I) {
            return;
        }
        if (browseSupportFragment.O) {
            int id = view.getId();
            if (id == R.id.browse_container_dock && browseSupportFragment.N) {
                boolean z = browseSupportFragment.getFragmentManager().I;
            } else if (id == R.id.browse_headers_dock && !browseSupportFragment.N) {
                boolean z = browseSupportFragment.getFragmentManager().I;
            }
        }
    }

// in: class body of MultiTargetCallback
    @Override // i9.ProgressCallback
    public Object getCipherInstance(String str) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Providers are tried in this order, and any that is not installed is skipped. The first
        // one that returns an instance wins.
        String[] strArr = {"GmsCore_OpenSSL", "AndroidOpenSSL"};
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < 2; i++) {
            Provider provider = Security.getProvider(strArr[i]);
            if (provider != null) {
                arrayList.add(provider);
            }
        }
        Iterator it = arrayList.iterator();
        Exception e = null;
        while (it.hasNext()) {
            Provider provider2 = (Provider) it.next();
            try {
                return ((CipherProvider) this.target).getInstance(str, provider2);
            } catch (Exception e2) {
                if (e == null) {
                    e = e2;
                }
            }
        }
        // When neither provider is installed or both throw, the lookup runs once more with a null
        // provider. Anything that call throws reaches the caller.
        return ((CipherProvider) this.target).getInstance(str, null);
    }

    @Override // com.google.firebase.database.ValueEventListener
    public void onCancelled(DatabaseError databaseError) {
        Log.e("QRConnectionFragment", "Firebase listener cancelled", databaseError.toException());
        QRConnectionFragment qRConnectionFragment = (QRConnectionFragment) this.target;
        TextView textView = qRConnectionFragment.statusText;
        if (textView != null) {
            textView.setText(R.string.qr_status_error);
        }
        Marker2 marker2 = qRConnectionFragment.connectionListener;
        // As in onDataChange, the listener must be an M3ULoadingActivity.
        if (marker2 != null) {
            ((M3ULoadingActivity) marker2).showConnectionError("Firebase connection failed");
        }
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task task) {
        Exception exception = task.getException();
        ContinuationCallback continuationCallback = (ContinuationCallback) this.target;
        // The exception is checked before cancellation. A cancelled task that also carries an
        // exception therefore resumes the continuation with that failure rather than cancelling
        // it.
        if (exception == null) {
            if (task.isCanceled()) {
                // A task cancelled without an exception cancels the continuation with no cause.
                continuationCallback.cancel(null);
                return;
            } else {
                Result.Companion companion = Result.Companion;
                continuationCallback.resumeWith(Result.constructor_impl(task.getResult()));
                return;
            }
        }
        Result.Companion companion2 = Result.Companion;
        continuationCallback.resumeWith(Result.constructor_impl(ResultKt.createFailure(exception)));
    }

    @Override // com.google.firebase.database.ValueEventListener
    public void onDataChange(DataSnapshot dataSnapshot) {
        String value = null;
        // A missing snapshot only logs. The status text and the listening state stay as they were.
        if (dataSnapshot.exists()) {
            try {
                value = dataSnapshot.getValue(String.class);
            } catch (Exception e) {
                Log.w("QRConnectionFragment", "Failed to get as String, trying as Object", e);
            }
            // This fallback runs when the typed read threw or gave null. A raw String is used as
            // is. For a Map, the first value in the map's iteration order that is a String
            // starting with "http" is used.
            if (value == null) {
                try {
                    Object value2 = dataSnapshot.getValue();
                    if (value2 instanceof String) {
                        value = (String) value2;
                    } else if (value2 instanceof Map) {
                        Map map = (Map) value2;
                        Iterator it = map.keySet().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Object obj = map.get((String) it.next());
                            if ((obj instanceof String) && ((String) obj).startsWith("http")) {
                                value = (String) obj;
                                break;
                            }
                        }
                    }
                } catch (Exception e2) {
                    Log.e("QRConnectionFragment", "Failed to parse Firebase data", e2);
                }
            }
            QRConnectionFragment qRConnectionFragment = (QRConnectionFragment) this.target;
            // An empty string counts as no data: the error status is shown and listening
            // continues, because stopListening runs only on the success path.
            if (value != null && !value.isEmpty()) {
                // The received playlist URL may carry account credentials, so it is not logged.
                Log.d("QRConnectionFragment", "QR Code data received");
                OnboardingAnalytics onboardingAnalytics = qRConnectionFragment.onboardingAnalytics;
                if (onboardingAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("qr_scanned_timestamp", System.currentTimeMillis());
                    ((FirebaseAnalytics) onboardingAnalytics.firebaseAnalytics).logEvent("qr_code_scanned", bundle);
                    Log.d("OnboardingAnalytics", "QR Code scanned successfully");
                    qRConnectionFragment.onboardingAnalytics.logConnectionMethod("qr");
                }
                Marker2 marker2 = qRConnectionFragment.connectionListener;
                if (marker2 != null) {
                    // The listener is assumed to be an M3ULoadingActivity, and any other
                    // implementation throws ClassCastException here. The value is handed over on
                    // the UI thread.
                    M3ULoadingActivity activity = (M3ULoadingActivity) marker2;
                    Log.d("FadeMove", "QR Code data received");
                    activity.onboardingTracker.markConnected(System.currentTimeMillis(), "qr");
                    activity.runOnUiThread(new ActivityRunnable(activity, value, 1));
                }
                TextView textView = qRConnectionFragment.statusText;
                if (textView != null) {
                    textView.setText(R.string.qr_status_received);
                }
                if (qRConnectionFragment.getActivity() != null) {
                    ImageView imageView = (ImageView) qRConnectionFragment.getActivity().findViewById(R.id.ivAppLogo);
                    ImageView imageView2 = (ImageView) qRConnectionFragment.getActivity().findViewById(R.id.ivQRCodeOverlay);
                    if (imageView != null && imageView2 != null) {
                        QRConnectionFragment.flipToView(imageView2, imageView);
                    }
                }
                // Listening stops after the first usable value, so later writes to the same node
                // are ignored.
                qRConnectionFragment.stopListening();
                return;
            }
            Log.w("QRConnectionFragment", "QR Code data received but URL is null or empty");
            TextView textView2 = qRConnectionFragment.statusText;
            if (textView2 != null) {
                textView2.setText(R.string.qr_status_error);
                return;
            }
            return;
        }
        Log.d("QRConnectionFragment", "QR Code data snapshot does not exist");
    }

    @Override
    public View p(int i, View view) {
        k2 focusNavigator = (k2) this.target;
        View anchor = (View) focusNavigator.b;
        // Directions are the View focus constants: 33 up, 130 down, 17 left, 66 right. Moving up
        // from any view other than b lands on b.
        if (view != anchor && i == 33) {
            return anchor;
        }
        WeakHashMap weakHashMap = ViewCompatHelper.viewCache;
        boolean z = view.getLayoutDirection() == 1;
        if (((View) focusNavigator.b).hasFocus()) {
            if (i == 130) {
                return (ViewGroup) focusNavigator.a;
            }
            // While b holds focus, down and the forward horizontal direction go to a. Forward is
            // left when the view is right-to-left and right otherwise. Every other case returns
            // null.
            if (i == (z ? 17 : 66)) {
                return (ViewGroup) focusNavigator.a;
            }
        }
        return null;
    }

// in: class body of MultiTargetCallback
    }

    public ComponentBuilder buildComponent() {
        Context context = (Context) this.target;
        // A context is required; building without one throws IllegalStateException naming Context.
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        ComponentBuilder builder = new ComponentBuilder();
        // Order matters here: contextFactory and schemaFactory are read back from the builder
        // further down, so they must be assigned before those reads.
        builder.executorProvider = ProviderUtils.memoize(ComponentFactory.INSTANCE);
        RefreshListener refreshListener = new RefreshListener((Object) context);
        builder.contextFactory = refreshListener;
        DatabaseHolder databaseHolder = new DatabaseHolder(refreshListener, 22);
        builder.registryProvider = ProviderUtils.memoize(new ObjectHolder(refreshListener, databaseHolder, false, 25));
        RefreshListener refreshListener2 = builder.contextFactory;
        builder.schemaFactory = new InputFocusHelper(refreshListener2);
        ProviderLink storeNameProvider = builder.storeNameProvider = ProviderUtils.memoize(new AppModule(refreshListener2, 5));
        InputFocusHelper schemaFactory = builder.schemaFactory;
        // The same memoize-wrapped storeProvider is passed to every consumer below, several times
        // to some, so all of them share it.
        ProviderLink storeProvider = ProviderUtils.memoize(new LazyFactory(schemaFactory, storeNameProvider, 3));
        builder.storeProvider = storeProvider;
        BufferPool bufferPool = new BufferPool(9);
        RefreshListener refreshListener3 = builder.contextFactory;
        IptvRepository repository = new IptvRepository(refreshListener3, storeProvider, bufferPool, 5);
        ProviderLink executorProvider = builder.executorProvider;
        ProviderLink registryProvider = builder.registryProvider;
        c0_2 scheduler = new c0_2(executorProvider, registryProvider, repository, storeProvider, storeProvider);
        k2 focusNavigator = new k2(0);
        focusNavigator.a = refreshListener3;
        focusNavigator.b = registryProvider;
        focusNavigator.c = storeProvider;
        focusNavigator.d = repository;
        focusNavigator.e = executorProvider;
        focusNavigator.f = storeProvider;
        focusNavigator.j = storeProvider;
        androidx.emoji2.text.t_2 holder = new androidx.emoji2.text.t_2(23, executorProvider, storeProvider, repository, storeProvider);
        builder.runtimeProvider = ProviderUtils.memoize(new EpgStore(scheduler, focusNavigator, holder, 28));
        return builder;
    }

    @Override // v0.InsetsListener
    public InsetsCompat onApplyWindowInsets(View view, InsetsCompat insetsCompat) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // Work happens only when the insets differ from the stored ones, so repeated dispatches of
        // equal insets cause no layout pass.
        if (!Objects.equals(coordinatorLayout.q, insetsCompat)) {
            coordinatorLayout.q = insetsCompat;
            boolean z = insetsCompat.getSystemWindowInsetTop() > 0;
            coordinatorLayout.r = z;
            // Drawing stays enabled while there is a top inset or a background. With neither, the
            // layout is marked as not drawing.
            coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null);
            InsetsHolder insetsHolder = insetsCompat.impl;
            if (!insetsHolder.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = ViewCompatHelper.viewCache;
                    if (childAt.getFitsSystemWindows() && ((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && insetsHolder.isConsumed()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insetsCompat;
    }

    @Override // com.google.gson.internal.l_2
    public Object t() {
        switch (this.kind) {
        }
    }

    public LottieResult loadCompositionFromStream(Context context, String str, InputStream inputStream, String str2, String str3) throws IOException {
        LottieResult lottieResult;
        // A null content type is treated as JSON.
        if (str2 == null) {
            str2 = "application/json";
        }
        NetworkCache cache = (NetworkCache) this.target;
        FileExtension fileExtension;
        // Zip is chosen by content type or by the URL path ending in ".lottie". The query is cut
        // off first, so "anim/a.lottie?v=2" tests "anim/a.lottie" and counts as zip. Anything else
        // is parsed as JSON.
        if (str2.contains("application/zip") || str2.contains("application/x-zip") || str2.contains("application/x-zip-compressed") || str.split("\\?")[0].endsWith(".lottie")) {
            DebugLog.debug();
            fileExtension = FileExtension.ZIP;
            // With a cache key, the stream is first written to a temp cache file and parsed from
            // there. Without one, it is parsed straight from the stream and nothing is cached.
            if (str3 != null) {
                File writeCacheFile = cache.writeTempCacheFile(str, inputStream, fileExtension);
                lottieResult = LottieCompositionFactory.fromZipStreamSync(context, new ZipInputStream(new FileInputStream(writeCacheFile)), str);
            } else {
                lottieResult = LottieCompositionFactory.fromZipStreamSync(context, new ZipInputStream(inputStream), null);
            }
        } else {
            DebugLog.debug();
            fileExtension = FileExtension.JSON;
            if (str3 != null) {
                File writeCacheFile2 = cache.writeTempCacheFile(str, inputStream, fileExtension);
                lottieResult = LottieCompositionFactory.fromJsonInputStreamSync(new FileInputStream(writeCacheFile2.getAbsolutePath()), str);
            } else {
                lottieResult = LottieCompositionFactory.fromJsonInputStreamSync(inputStream, null);
            }
        }
        // The temp file is renamed to its final name only after a successful parse, so a broken
        // download never becomes a cache entry. A failed rename only logs a warning, and the
        // parsed result is still returned.
        if (str3 != null && lottieResult.value != null) {
            String fileName = NetworkCache.filenameForUrl(str, fileExtension, true);
            File file = new File(cache.parentDir(), fileName);
            // The final name is the same absolute path with every ".temp" removed.
            File file2 = new File(file.getAbsolutePath().replace(".temp", ""));
            boolean renameTo = file.renameTo(file2);
            file2.toString();
            DebugLog.debug();
            if (!renameTo) {
                DebugLog.warning("Unable to rename cache file " + file.getAbsolutePath() + " to " + file2.getAbsolutePath() + ".");
            }
        }
        return lottieResult;
    }
}


// in: header and setRatio of MultiTargetCallback (main: implements PlayerListener only; setRatio points at applyAspectRatio)
public final class MultiTargetCallback implements OnCompleteListener, k_2, g0_2, b1_2, l_2, com.google.gson.internal.l_2, LifecycleHook, ResultCallback, PremiumGateListener, MenuCallback, ValueEventListener, PlayerListener, InsetsListener, MenuPresenterCallback, ProgressCallback, TransitionListener {
        String[] strArr = VideoPlayerActivity.LABELS;
        ((VideoPlayerActivity) this.target).getRatioController().apply(f, i);

// imports moved from the main part
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.k2;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity;
import app.ui.DatabaseHolder;
import app.ui.Marker2;
import app.ui.UiActionRunnable;
import app.iptv.util.ObjectHolder;
import app.iptv.util.PremiumGateListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;
import javax.crypto.NoSuchPaddingException;
import kotlin.Result;
import kotlin.ResultKt;
import app.onboarding.OnboardingAnalytics;
