package advertising;

/**
 * Advertising ID of the device as reported by an Advertising ID provider
 */
public class AdvertisingIdInfo {
    private final String id;

    public AdvertisingIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
