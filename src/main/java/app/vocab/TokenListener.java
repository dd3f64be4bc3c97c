package app.vocab;

public interface TokenListener extends RegionPolygonData {

    void onTokenEvent(int type);

}
