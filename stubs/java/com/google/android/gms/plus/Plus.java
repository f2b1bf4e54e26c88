package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Stand-in for Google+'s Plus API (the service is gone): a GoogleApiClient with Plus.API
 * connects at once with the account it was built for; AccountApi gives that account's name and
 * PeopleApi a profile without details. Not the real library.
 */
public final class Plus {
    private static final Api.zzc<PlusClient> CLIENT_KEY = new Api.zzc<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.zza<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient zza(Context context, Looper looper, zzf settings,
                        Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new PlusClient(looper, settings.getAccountName());
                }
            }, CLIENT_KEY);

    public static final Scope SCOPE_PLUS_LOGIN =
            new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        /** The client forgets its account; it must be built again with one. */
        public void clearDefaultAccount(GoogleApiClient client) {
            client.zza(CLIENT_KEY).mAccountName = null;
        }

        public String getAccountName(GoogleApiClient client) {
            return client.zza(CLIENT_KEY).mAccountName;
        }
    }

    public static final class People {
        private People() {
        }

        /** No profile details reach this device, so the person has no display name. */
        public Person getCurrentPerson(GoogleApiClient client) {
            return new Person() {
                @Override
                public boolean hasDisplayName() {
                    return getDisplayName() != null;
                }

                @Override
                public String getDisplayName() {
                    return null;
                }
            };
        }
    }

    /** The connection of one GoogleApiClient to the stand-in; it needs no service. */
    private static final class PlusClient implements Api.zzb {
        private final Handler mHandler;
        private volatile String mAccountName;
        private volatile boolean mConnected;

        PlusClient(Looper looper, String accountName) {
            mHandler = new Handler(looper);
            mAccountName = accountName;
        }

        /** Reports success on the client's looper, as a service connection would. */
        @Override
        public void zza(final GoogleApiClient.zza callbacks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = true;
                    callbacks.zza(new ConnectionResult(ConnectionResult.SUCCESS));
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        /** Only clients that need a sign-in get a remote service; this one needs none. */
        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        /** Needs no sign-in. */
        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        /** No sign-in, so no sign-in intent. */
        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "Plus stand-in, account " + mAccountName
                    + (mConnected ? ", connected" : ""));
        }

        /** No service, so no binder. */
        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
