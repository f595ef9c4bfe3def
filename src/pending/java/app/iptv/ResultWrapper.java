/*
 * A Picker that gives one fixed answer to every request and never reads the request. Kind 0
 * returns its PickResult unchanged; that result is checked non-null. Kind 1 wraps its CallStatus
 * with PickResult.ofStatus on each call.
 */
package app.iptv;

import rpcapi.CallStatus;
import rpcapi.PickResult;
import rpcapi.Picker;
import util.Checks;

public final  class ResultWrapper extends  Picker{
	
	public  ResultWrapper(PickResult result){
		this.kind=0;
		Checks.checkNotNull(result,"result");
		this.value=result;
	}
	
	
	public  ResultWrapper(CallStatus status){
		this.kind=1;
		this.value=(status);
	}
	
	
	@Override
	public final  PickResult pick(PickRequest request){
		switch(kind){
			case 0:
				return (PickResult)value;
			default:
				return PickResult.ofStatus((CallStatus)value);
		}
	}

	
	@Override
	public  java.lang.String toString(){
		switch(kind){
			case 0:
				// Only result-holding wrappers get custom text, built by a helper from the simple
				// class name and the result labelled "result". Status wrappers use the inherited
				// toString.
				com.bumptech.glide.n_2 helper = new com.bumptech.glide.n_2(ResultWrapper.class.getSimpleName());
				helper.c((PickResult)value, "result");
				return helper.toString();
		}
					return super.toString();
	}


	public final int kind;
	public final Object value;
}
