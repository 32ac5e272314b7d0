/*
 * Connects Google Play Games achievements to native code. Requests go out through the
 * Games.Achievements API, and each outcome comes back later as an "MTFPAchievementEvent" posted
 * through MTFPJNI.notifyEvent, tagged with a kind code: 1 failure, 2 unlock succeeded, 3 load
 * finished, 4 state of one achievement. getAchievement and loadAchievement both feed
 * onAchievementsLoaded, which keeps a cache of achievement ids and states across loads. The
 * handler reads loadOnly and targetAchievementId, which the calling method set, to decide which
 * event to post. unlockAchievement routes its status through onAchievementUpdated.
 */
package com.galnetra.gb_en;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;

class MTFPAchievement {
    private int lastUnlockStatus;
    // true: the last load only refreshes the cache; false: report the state of targetAchievementId
    private boolean loadOnly = false;
    /**
     * Stays false until a successful load returns at least one achievement, so an empty load
     * leaves the cache unbuilt and achievementList null.
     */
    private boolean cacheFilled = false;
    private Activity activity = null;
    private GoogleApiClient apiClient = null;
    private String targetAchievementId = null;
    /**
     * Built in buffer order by the first non-empty successful load. Later loads only update the
     * state of ids already present, so an id first seen in a later load is never added.
     */
    ArrayList<AchievementRecord> achievementList = null;
    /**
     * One cached entry. state holds an Achievement state constant such as STATE_UNLOCKED.
     */
    class AchievementRecord {
        int state;
        String achievementId;
    }

    public MTFPAchievement(Activity activity, GoogleApiClient apiClient){
        trace("MTFPAchievement");

        this.activity = activity;
        this.apiClient = apiClient;
    }

    public void CleanUp(){
    }

    private void trace(String str){
        DebugLog.logDebug("MTFPAchievement", "Achievement: " + str);
    }

    /**
     * Posts kind 4 with a boolean in slot 1, where notifyFailure and notifySuccess put an int
     * status code instead.
     */
    private void notifyAchievementState(int kind, boolean isUnlocked){
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 2);
        event.setParameter(0, event.new IntegerParameter(kind));
        event.setParameter(1, event.new BooleanParameter(isUnlocked));
        MTFPJNI.notifyEvent(event);
    }

    private void notifyFailure(int kind, int response){
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 2);
        event.setParameter(0, event.new IntegerParameter(kind));
        event.setParameter(1, event.new IntegerParameter(response));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * Carries only the kind, so the count passed to MTFPEvent is 1 rather than 2.
     */
    private void notifyLoadComplete(int kind){
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 1);
        event.setParameter(0, event.new IntegerParameter(kind));
        MTFPJNI.notifyEvent(event);
    }

    private void notifySuccess(int kind, int response){
        MTFPEvent event = new MTFPEvent("MTFPAchievementEvent", 2);
        event.setParameter(0, event.new IntegerParameter(kind));
        event.setParameter(1, event.new IntegerParameter(response));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * STATUS_NETWORK_ERROR_OPERATION_DEFERRED also posts kind 2, with that code in slot 1, so the
     * receiver can tell it from STATUS_OK. Any other code posts kind 1.
     */
    public void onAchievementUpdated(int statusCode){
        if (statusCode == GamesStatusCodes.STATUS_OK)
            DebugLog.logDebug("onAchievementUpdated", "statusCode :" + statusCode);
        // A deferred unlock is reported as success, just like STATUS_OK.
        if ((statusCode == GamesStatusCodes.STATUS_OK) || (statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED)){
            notifySuccess(2, statusCode);
            return;
        }
        notifyFailure(1, statusCode);
    }

    /**
     * The records copy only ids and states out of the buffer, so the buffer is closed on both the
     * success and failure branches once copying is done.
     */
    public void onAchievementsLoaded(Achievements.LoadAchievementsResult result){
        AchievementBuffer buffer = result.getAchievements();
        int err = result.getStatus().getStatusCode(); 
        if (err == GamesStatusCodes.STATUS_OK) {

            int count = buffer.getCount();
            if (count > 0){
                if (!cacheFilled){
                    cacheFilled = true;
                    achievementList = new ArrayList<>();
                    // Example: a first load with 3 entries adds records at indexes 0 to 2,
                    // matching the buffer indexes, which is why get(i) can be used right after
                    // each add.
                    for (int i= 0;i < count;i++){
                        achievementList.add(new AchievementRecord());
                        int state = buffer.get(i).getState();
                        achievementList.get(i).state = state;
                        String strId = buffer.get(i).getAchievementId();
                        achievementList.get(i).achievementId = strId;
                    }
                } else {
                    // Matches by id with a linear scan for each buffer entry. Ids not already in
                    // the cache are skipped.
                    for (int i= 0;i < count;i++){
                        String strId = buffer.get(i).getAchievementId();
                        for (int j = 0;j < achievementList.size();j++){
                            if (strId.equals(achievementList.get(j).achievementId)){
                                int state = buffer.get(i).getState();
                                achievementList.get(j).state = state;
                                break;
                            }
                        }
                    }
                }
            }
            buffer.close();
            // A false loadOnly means getAchievement started this load, so the cache is searched
            // for targetAchievementId.
            if (!loadOnly){
                boolean isUnlocked = false;
                // The whole cache is searched, whatever this load's count. If targetAchievementId
                // is not in the cache, the achievement is reported as not unlocked.
                for (int i = 0;achievementList != null && i < achievementList.size();i++){
                    if (achievementList.get(i).achievementId.equals(targetAchievementId)){
                        if (achievementList.get(i).state == Achievement.STATE_UNLOCKED){
                            isUnlocked = true;
                        }
                        break;
                    }
                }
                if (err == GamesStatusCodes.STATUS_OK){
                    notifyAchievementState(4, isUnlocked);
                } else {
                    notifyFailure(1, err);
                }
            } else {
                notifyLoadComplete(3);
            }
        } else {
            buffer.close();
            notifyFailure(1, err);
        }
    }
    
    /**
     * Opens the Play Games achievements screen. Its outcome comes back through the activity's
     * result handling under MTFPJNI.REQUEST_ACHIEVEMENTS.
     */
    public void showAchievement() {
        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), MTFPJNI.REQUEST_ACHIEVEMENTS);
    }

    /**
     * Passes forceReload false, so the API may answer from local data. The return value is always
     * 0, and the state arrives later as a kind 4 event, or as kind 1 on failure.
     */
    public int getAchievement(String strAchievementId){
        targetAchievementId = strAchievementId;
        loadOnly = false;
        PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(apiClient, false);
        pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                                            @Override
                                            public void onResult(Achievements.LoadAchievementsResult result) {
                                                onAchievementsLoaded(result);
                                            }
                                        });
        return 0;
    }

    /**
     * unlockImmediate waits for the server. The callback stores the status in lastUnlockStatus,
     * then onAchievementUpdated turns it into a kind 2 or kind 1 event. The return value is always
     * 0.
     */
    public int unlockAchievement(String strAchievementId){
        PendingResult<Achievements.UpdateAchievementResult> pendingResult =
            Games.Achievements.unlockImmediate(apiClient, strAchievementId);
        pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
            @Override
            public void onResult(Achievements.UpdateAchievementResult result) {
                int statusCode = result.getStatus().getStatusCode();
                lastUnlockStatus = statusCode;
                onAchievementUpdated(statusCode);
            }
        });
        return 0;
    }
    /**
     * Passes forceReload true, so the server is asked for fresh data. Setting loadOnly makes the
     * handler post kind 3 after refreshing the cache instead of a state event. The return value is
     * always 0.
     */
    public int loadAchievement(){
        PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(apiClient, true);
        pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                onAchievementsLoaded(result);
            }
        });
        loadOnly = true;
        return 0;
    }
}
