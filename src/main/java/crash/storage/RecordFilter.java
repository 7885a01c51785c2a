/*
 * Declares only query methods returning a boolean, a count or a record list, with no
 * implementation here; SdkStore extends it to add these checks.
 */
package crash.storage;

import java.util.List;

import crash.CrashData;
import entity.CrashDataEntity;
import entity.SyncedCrashEntity;

public interface RecordFilter {
    boolean isInitialised();

    boolean hasKey(String tag);

    List<CrashData> getRecordsLimited(int limit);

    boolean containsRecord(CrashDataEntity metric);

    boolean isExpired(long threshold);

    int countRecords(List<CrashDataEntity> entity);

    boolean isEmpty();

    boolean isValid(String tag);

    boolean matchesFilter(SyncedCrashEntity entity);

}
