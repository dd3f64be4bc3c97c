/*
 * Named, coded record keyed by an Integer id, with a note and a checked flag that starts false.
 */
package storage.records;

public class IntIdRecord implements Identifiable {
    public Integer id;
    public String name;
    public String code;
    public String note;
    public boolean checked = false;

    @Override
    public Integer getId() {
        return id;
    }
}
