/*
 * Photo subtype adding a description text that starts as "" and is keyed as "commentary".
 */
package melbevel.core.english.model;

public class OldPhoto extends Photo {

    public static final String DESCRIPTON = "commentary";

    private String mDescription = "";

    public OldPhoto() {
        super();
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
