/*
 * Drives OauthHandler.send with a lambda that counts its calls and fetches media collections from
 * a CloudStandIn server on port 8090, for an account signed in through CloudSession. Setup expires
 * the server's access tokens after sign-in, so every test starts with a token the server refuses.
 */
package com.torterex.cloud.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudStandIn;

/** A 401 makes OauthHandler invalidate the access token, have the authenticator refresh it, and retry. */
@RunWith(RobolectricTestRunner.class)
public class OauthHandlerTest {
    private CloudStandIn mCloud;
    private Account mAccount;
    private AccountManager mAccounts;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        mAccount = CloudSession.signIn();
        mAccounts = AccountManager.get(PhoneHost.app());
        // Expiring after sign-in makes the token the account already holds the one that gets
        // refused.
        mCloud.store().expireAccessTokens();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheRequestSentAgain() {
        // Read before send so the test can show that the account's token changed.
        String expired = mAccounts.peekAuthToken(mAccount, "accessToken");
        AtomicInteger sent = new AtomicInteger();
        CloudResponse<CloudMediaCollection> collections = new OauthHandler(PhoneHost.app()).send(mAccount, token -> {
            sent.incrementAndGet();
            return new MediaServiceAdapter(token).getCollections();
        });
        // Two calls: the refused one and the retry with the refreshed token.
        assertEquals(2, sent.get());
        assertEquals(ResultKind.Success, collections.getResult());
        assertEquals("Favourites", collections.getData().get(0).getTitle());
        String fresh = mAccounts.peekAuthToken(mAccount, "accessToken");
        assertNotEquals(expired, fresh);
        // The new token must be one the server maps to a user, not merely a different string.
        assertNotNull(mCloud.store().userForAccess(fresh));
    }

    @Test
    public void givesUpAfterThreeTriesWhenTheRefreshTokenIsRefusedToo() {
        // Replacing the refresh token makes the refresh fail as well.
        mAccounts.setAuthToken(mAccount, "refreshToken", "revoked");
        AtomicInteger sent = new AtomicInteger();
        assertNull(new OauthHandler(PhoneHost.app()).send(mAccount, token -> {
            sent.incrementAndGet();
            return new MediaServiceAdapter(token).getCollections();
        }));
        // Three calls before send gives up with null, and the refused refresh token is removed
        // from the account.
        assertEquals(3, sent.get());
        assertNull(mAccounts.peekAuthToken(mAccount, "refreshToken"));
    }
}
