/*
 * Holds the settings of one media source, each set through its own setter: id, name, kind (NONE
 * until set), base URL, API key and a set of access methods. getBaseUrl is another name for
 * getUrl.
 */
package app.model2;

import java.util.HashSet;
import java.util.Set;

/**
 * A media source of the app (audio or video): bundled assets, a device folder, a download server
 * or the online audio service, with the URL and key to reach it and the ways (stream, download)
 * its files may be accessed.
 */
public class Asset {
    private String id;
    private String name;
    private AssetKind kind = AssetKind.NONE;
    private String url;
    private String apiKey;
    /**
     * Because it is a HashSet, an access method added twice is kept once. The set is created with
     * the object, so it is never null.
     */
    private final Set accessMethods = new HashSet();

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AssetKind getKind() {
        return this.kind;
    }

    public void setKind(AssetKind kind) {
        this.kind = kind;
    }

    /**
     * The base URL files are fetched from (a download folder, or the service's API).
     */
    public String getUrl() {
        return this.url;
    }

    public String getBaseUrl() {
        return getUrl();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The access methods (AccessMethod) the source offers; callers add to the set.
     */
    public Set getAccessMethods() {
        // Returns the field itself, so what callers add is what AssetCollection later checks.
        return this.accessMethods;
    }
}
