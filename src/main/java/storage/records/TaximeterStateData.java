/*
 * Mutable snapshot of taximeter values, identified by its id, which stays null until it is
 * assigned.
 */
package storage.records;

public class TaximeterStateData implements Identifiable {
    public Integer id;
    public boolean paused;
    public boolean moving;
    public boolean standTimeActive;
    public float speed;
    public long price;
    public float distance;
    public int standTime;
    public int stopTime;
    public int waitTime;
    public int allTime;
    public String distanceCost;
    public String standCost;
    public String description;

    @Override
    public Integer getId() {
        return id;
    }
}
