/*
 * Fetches an account by user id through the generated accounts REST client and turns the reply
 * into a UserAccountInfo holding only the profile media link. Results arrive asynchronously
 * through the caller's Retrofit callback, and failures are passed on unchanged.
 */
package com.torterex.cloud.adapter.accountService;

import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.accountService.model.UserAccountInfo;
import com.torterex.cloud.proxy.codegen.AccountsService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountServiceAdapter {
    
    public AccountServiceAdapter() {
        mUtil = new CloudUtil();
    }
    
	public void getAccountInfo(String goproUserId, final Callback<UserAccountInfo> callback) {
		mRestClient.getAccountsById(goproUserId, 
			new Callback<AccountsService.GetAccountsByIdResponse>() {
				@Override
				public void success(AccountsService.GetAccountsByIdResponse getAccountsByIdResponse,
						Response response) {
				    // links may be absent from the reply; the profile media is then passed as null
				    // instead of throwing.
				    String profileMedia = getAccountsByIdResponse.links != null ? getAccountsByIdResponse.links.profile_media : null;
				    callback.success(
							new UserAccountInfo(
									profileMedia),
							response);
				}
				
				@Override
				public void failure(RetrofitError error) {
					callback.failure(error);
				}
			});
	}
	
    private final CloudUtil mUtil;
    private final AccountsService mRestClient = new AccountsService.RestClient().getService();
}
