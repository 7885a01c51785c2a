package crash.storage;

import com.moengage.core.internal.model.SdkInstance;
import com.moengage.core.internal.model.network.BaseRequest;

import model.EventEntity;
import model.DeviceAttributeEntity;
import model.EventConfig;
import config.RequestConfig;
import model.NetworkState;
import model.EventStatus;

import session.SessionData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import entity.AttributeEntity;
import entity.BatchEntity;
import entity.DataPointEntity;
import entity.InboxEntity;

import org.json.JSONException;
import org.json.JSONObject;

import encryption.StorageEncryptionState;

import consent.ConsentState;

import listener.SdkListener;

import crypto.InvalidKeyException;

/**
 * Provides the methods to read and manipulate the data stored for the SDK.
 */
public interface SdkStore extends RecordFilter {

    void setDebugLogEnabled(boolean debugLogState);

    /**
     * @return the application name.
     */
    String getAppName();

    boolean isTokenRegistered();

    /**
     * Updates the last event tracked details.<br>
     *
     * @param lastEvent Details of last event tracked
     */
    void setLastEvent(EventEntity lastEvent);

    /**
     * Returns the last settings sync time.
     *
     * @return unix time
     */
    long getLastSyncTime();

    /**
     * @param instanceMeta SDK instance meta data
     * @return the device attributes.
     * @throws JSONException If an exception occurs while creating json
     */
    JSONObject buildDeviceAttributes(SdkInstance instanceMeta) throws JSONException;

    /**
     * @return Attributes for an user.
     */
    Map<String, String> getUserAttributes();

    /**
     * Updates the batch count in the sdk instance configuration.
     *
     * @param batchCount Batch Count
     */
    void setBatchCount(int batchCount);

    /**
     * Resets the state of this instance.
     */
    void resetState();

    /**
     * Get session data for the current session
     *
     * @return Session data
     */
    SessionData getSessionData();

    /**
     * Set session data for the current session.
     *
     * @param data Current session data
     */
    void setSessionData(SessionData data);

    /**
     * @param enabled Push notifications enabled for instance
     */
    void setNotificationEnabled(boolean enabled);

    void setAppId(String applicationId);

    RequestConfig getRequestConfig();

    /**
     * @return the retry count for failed network requests
     */
    int getRetryCount();

    String getPushToken();

    /**
     * Inserts the given log entities in the database.
     *
     * @param entity Valid log entities
     */
    long insertBatch(List<BatchEntity> entity);

    /**
     * @return the instance's unique id.
     */
    String getInstanceId();

    /**
     * Updates the batch size in sdk configuration.
     *
     * @param batchSize Updated batch size
     */
    void setBatchSize(int batchSize);

    Set<String> getEnabledModules();

    /**
     * Updates the current state of GDPR response.
     *
     * @param consentState Updated gdpr state
     */
    void setConsentState(ConsentState consentState);

    void setRegistrationId(String token);

    /**
     * Clears the cache which contains the tried batch data.
     */
    void clearCache();

    void setPushEnabled(boolean enabled);

    /**
     * @param timeStamp unix time
     */
    void setLastEventTime(long timeStamp);

    Map<String, Object> getStoredValues();

    /**
     * Returns only a count as an int; getStoredValues returns the values themselves as a map.
     */
    int getStoredCount();

    /**
     * One of several separately declared clearing calls, alongside clearRecords, clearUserData,
     * clearEvents and cleanUp.
     */
    void clearData();

    void clearRecords();

    /**
     * Inserts a new log entity in the database.
     *
     * @param log A valid log entity
     */
    long insertLog(BatchEntity log);

    String getPayload();

    String getAccountId();

    /**
     * @return Install time of the SDK initialised.
     */
    long getInstallTime();

    void setPayload(String url);

    /**
     * Check whether the migration is complete for the account or not.
     *
     * @return Whether migration is complete or not.
     */
    boolean isMigrationComplete();

    /**
     * Insert a new Record in the database.
     */
    long insertRecord(DataPointEntity dataPointEntity);

    boolean isDataSyncing();

    void setSessionCount(int count);

    /**
     * Deletes the given log message.
     *
     * @param log : The {@link BatchEntity} message to be deleted
     */
    int deleteLogs(BatchEntity log);

    /**
     * Pairs with setSessionCount; both sides are int-typed.
     */
    int getSessionCount();

    void setDataTrackingEnabled(boolean isDataTrackingEnabled);

    /**
     * Resets the cached user attributes.
     */
    void resetAttributes();

    /**
     * Updates the log entry in the database.
     *
     * @param logEntity : {@link BatchEntity}
     */
    int updateLog(BatchEntity logEntity);

    boolean isSdkEnabled();

    DeviceAttributeEntity getCampaignState(String campaignId);

    /**
     * Builds the required payload for request.
     *
     * @return An object of type {@link JSONObject} if the payload is built successfully otherwise it will throw an exception.
     */
    JSONObject buildRequestPayload(RequestConfig request, EventStatus eventLog, SdkInstance meta) throws JSONException;

    /**
     * Closes the database connection.
     */
    void close();

    /**
     * @param activeTime unix time
     */
    void setLastActiveTime(long activeTime);

    /**
     * Save the deviceAttribute instances in the database.
     *
     * @param data Attributes which needs to be stored.
     */
    void setAttributes(Map<String, Object> data);

    NetworkState getNetworkState();

    void setAnalyticsEnabled(boolean enabled);

    void setUserId(String userId);

    /**
     * @return {boolean} whether the instance is encrypted or not.
     */
    boolean isEncrypted();

    /**
     * Renew the encryption key
     */
    void renewEncryptionKey();

    /**
     * The GCM registration token for the app.
     *
     * @return {@link String} gcmToken.
     */
    String getGcmToken();

    /**
     * Updates the sync status of the push token.
     *
     * @param registered {boolean} push token synced status.
     */
    void setTokenSynced(boolean registered);

    void setAdIdTracking(boolean enabled);

    /**
     * Updates the user's current screen
     *
     * @param currentScreen appInfo of the current screen.
     */
    void setCurrentScreen(String currentScreen);

    /**
     * The time when the SDK instance was first initialised for the logged in user.
     *
     * @param time unix time
     */
    void setFirstInstallTime(long time);

    /**
     * Listeners are added one at a time, yet getListener returns a single SdkListener.
     */
    void addListener(SdkListener listener);

    EventStatus getEventStatus();

    long getLastBatchTime();

    /**
     * Declares JSONException, so every caller must catch or propagate a failure while building the
     * config.
     */
    EventConfig getEventConfig() throws JSONException;

    /**
     * Builds the base request.
     *
     * @return The base request.
     * @throws InvalidKeyException If the key is not valid
     * @throws JSONException       If an exception occurs while creating json
     */
    BaseRequest buildRequest() throws InvalidKeyException, JSONException;

    /**
     * Updates the last interaction for current session.
     *
     * @param interactionTime last interaction time for the current session
     */
    void setLastInteractionTime(long interactionTime);

    void clearListeners();

    void storeKeyValue(String key, String attribute);

    /**
     * The batch size is passed per call, while getPendingEvents takes no argument.
     */
    List<BatchEntity> getEventsBatch(int unsyncedBatchSize);

    void clearEvents();

    SdkListener getListener();

    /**
     * Whether Do Not Track is enabled in the device.
     *
     * @return Value of the attribute.
     */
    boolean isDndEnabled();

    void cleanUp();

    boolean isFirstLaunch();

    /**
     * Pairs with getNetworkState, which returns the same NetworkState type.
     */
    void setNetworkState(NetworkState isConnectionOnline);

    String getUserName();

    void setUserName(String username);

    /**
     * Schedules a sync of the unsynced events.
     */
    void scheduleSync();

    /**
     * Counterpart of getCampaignState, which looks the same entity type up by campaign id.
     */
    void setCampaignStateValue(DeviceAttributeEntity deviceAttribute);

    long insertEvent(InboxEntity inboxEntity);

    List<BatchEntity> getEventsLimited(int diff);

    long getTimeStamp();

    AttributeEntity getTrackingData(String attributeName);

    /**
     * Takes a Set, so duplicate module names collapse before they reach the store.
     */
    void setEnabledModules(Set<String> enabledModules);

    /**
     * Removes only the batches passed in, unlike clearEvents, which takes no selection.
     */
    void deleteEvents(List<BatchEntity> eventBatch);

    /**
     * Takes untyped Object values, like setAttributes, so implementations must handle whatever
     * types arrive.
     */
    void setConfigMap(Map<String, Object> configMap);

    boolean isBackgroundSync();

    String getSdkVersion();

    void setLocationTracking(boolean enabled);

    /**
     * Pairs with setConsentState, so the two sides exchange the same ConsentState type.
     */
    ConsentState getConsentState();

    void clearUserData();

    List<BatchEntity> getPendingEvents();

    /**
     * Insert and update are separate calls; the interface leaves choosing between them to the
     * caller, for example after a lookup through getTrackingData.
     */
    void insertTrackingData(AttributeEntity entity);

    String getAppKey();

    long getLastLogTime();

    /**
     * Encryption status is exposed both as this state object and as the boolean isEncrypted.
     */
    StorageEncryptionState getEncryptionState();

    void updateTrackingData(AttributeEntity attributeEntity);

    String getReferrer();

    /**
     * Returned as a long, while getSessionCount returns an int.
     */
    long getInstallCount();

    /**
     * Declared separately from setFirstInstallTime; both take a long time value.
     */
    void setInstallTime(long installTime);
}
