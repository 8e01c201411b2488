/*
 * Supplies the key and content that AbstractLogDiff.compare matches for permission-item log
 * entries. The app, entity and item ids identify an entry, while the cloud id and the four display
 * names are the compared content.
 */
package kd.bos.permission.log.model;

import java.util.Arrays;
import java.util.List;

/**
 * A permission item of an entity of an app (function, basic or forbidden permission), keyed by
 * app, entity and permission item.
 */
public abstract class AbstractLogPermItem extends AbstractLogDiff {
    /**
     * The cloud id is content, not key: the same app, entity and item under another cloud is
     * reported as MODIFY, not as DELETE plus ADD.
     */
    private String cloudId;
    private String cloudName;
    private String appId;
    private String appName;
    private String entityId;
    private String entityName;
    private String permItemId;
    private String permItemName;

    @Override
    protected List<?> diffKey() {
        // List equality is element by element, nulls included. Changing only permItemId from P1 to
        // P2 gives a DELETE of P1 and an ADD of P2. Two entries with an equal key in one image
        // collapse to the last one.
        return Arrays.asList(appId, entityId, permItemId);
    }

    @Override
    protected List<?> diffContent() {
        // A changed permItemName under the same key gives one MODIFY carrying the after entry.
        return Arrays.asList(cloudId, cloudName, appName, entityName, permItemName);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }
}
