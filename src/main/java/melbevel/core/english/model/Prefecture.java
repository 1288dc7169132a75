/*
 * Plain holder for one entry of the prefecture list: an id, a name, a type telling a region from a
 * prefecture, and a list of children. Only the setters fill it and nothing is checked, so each
 * field is null until set.
 */
package melbevel.core.english.model;

import java.util.List;

/**
 * A region or a prefecture of the prefecture list; a region holds its prefectures as children.
 */
public class Prefecture {
    /**
     * CollectionListPrefs opens guides only for PREF entries and ignores regions.
     */
    public enum PrefectureType {
        REGION, PREF
    }

    private String mId;
    private String mName;
    private PrefectureType mType;
    private List<Prefecture> mChildren;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public PrefectureType getType() {
        return mType;
    }

    public void setType(PrefectureType type) {
        mType = type;
    }

    public List<Prefecture> getChildren() {
        return mChildren;
    }

    public void setChildren(List<Prefecture> children) {
        mChildren = children;
    }
}
