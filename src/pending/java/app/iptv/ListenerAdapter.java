/*
 * Hands each call to the context's own executor as a kind-4 CallTask bound to the owning
 * controller.
 */
package app.iptv;

public final  class ListenerAdapter implements CallListener{
	
	public  ListenerAdapter(CallController owner){
		this.owner=owner;
	}
	
	@Override
	public final  void onCall(CallContext context){
		context.executor.execute(new CallTask(this.owner,context,4));
	}

	
	public final CallController owner;


}
