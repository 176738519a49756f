package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Stand-in of Play Games: each player's best leaderboard scores ("score:" + id), achievement steps
 * ("steps:" + id) and unlocks ("unlocked:" + id), in memory per device (the app's Application).
 * Calls count only while the client's account is signed in. The leaderboard and achievement
 * screens are Intents carrying the player's data.
 */
public final class Games {
    public static final Api API = new Api(true);
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games_lite");
    public static final String ACTION_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    private static final Map<Context, Map<String, Bundle>> PLAYERS = new WeakHashMap<>();

    private Games() {
    }

    public static void signOut(GoogleApiClient client) {
        // Returns nothing and signs out at once, where the real call returns a PendingResult with
        // the Status.
        GoogleSignIn.store(client.getContext(), null);
    }

    public static LeaderboardsClient getLeaderboardsClient(Context ctx, GoogleSignInAccount account) {
        return new LeaderboardsClient(ctx, account);
    }

    public static AchievementsClient getAchievementsClient(Context ctx, GoogleSignInAccount account) {
        return new AchievementsClient(ctx, account);
    }

    static class Client {
        private final Context mCtx;
        private final GoogleSignInAccount mAccount;

        Client(Context ctx, GoogleSignInAccount account) {
            mCtx = ctx;
            mAccount = account;
        }

        /** The player's data, or null when the account is no longer signed in. Hold Games.class. */
        Bundle player() {
            GoogleSignInAccount now = GoogleSignIn.getLastSignedInAccount(mCtx);
            if (now == null || !now.getId().equals(mAccount.getId())) {
                return null;
            }
            return PLAYERS.computeIfAbsent(mCtx.getApplicationContext(), k -> new HashMap<>())
                    .computeIfAbsent(now.getId(), k -> new Bundle());
        }

        /** Changes the player's data while the account is signed in. */
        void update(Consumer<Bundle> change) {
            synchronized (Games.class) {
                Bundle player = player();
                if (player != null) {
                    change.accept(player);
                }
            }
        }

        Task<Intent> screen(Intent intent) {
            synchronized (Games.class) {
                Bundle player = player();
                return player == null ? new Task<Intent>(null, new IllegalStateException("SIGN_IN_REQUIRED"))
                        : new Task<>(intent.putExtras(player), null);
            }
        }
    }

    public static final class LeaderboardsClient extends Client {
        LeaderboardsClient(Context ctx, GoogleSignInAccount account) {
            super(ctx, account);
        }

        public void submitScore(String leaderboardId, long score) {
            String key = "score:" + leaderboardId;
            // The higher score is always kept, whereas a real leaderboard can be set so that the
            // lower score is the better one.
            update(player -> player.putLong(key, Math.max(score, player.getLong(key, Long.MIN_VALUE))));
        }

        public Task<Intent> getLeaderboardIntent(String leaderboardId) {
            return screen(new Intent(ACTION_LEADERBOARD).putExtra("leaderboardId", leaderboardId));
        }
    }

    public static final class AchievementsClient extends Client {
        AchievementsClient(Context ctx, GoogleSignInAccount account) {
            super(ctx, account);
        }

        public void increment(String achievementId, int steps) {
            String key = "steps:" + achievementId;
            // Steps add up without limit and never unlock the achievement; on Play Games, an
            // incremental achievement stops at its total number of steps and unlocks when it
            // reaches it.
            update(player -> player.putInt(key, player.getInt(key) + steps));
        }

        public void unlock(String achievementId) {
            update(player -> player.putBoolean("unlocked:" + achievementId, true));
        }

        public Task<Intent> getAchievementsIntent() {
            return screen(new Intent(ACTION_ACHIEVEMENTS));
        }
    }
}
