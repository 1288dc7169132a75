/*
 * Pairs a Photo with a Kanko so both travel together, and either can be replaced later through its
 * setter. KANKO holds the same tag string as Photo.POI_DETAIL.
 */
package melbevel.core.english.model;

public class PhotoAndSubject {
	 /** サブジェクトJSONタグ：観光情報 */
    public static final String KANKO = "poi_detail";
    
	private Photo mPhoto;
	private Kanko mInformation;
	
	 public PhotoAndSubject(Photo photo, Kanko information) {
		 mPhoto = photo;
		 mInformation = information;
	 }
	 
	 public Photo getPhoto() {
		 return mPhoto;
	 }
	 
	 public void setPhoto(Photo photo) {
		 mPhoto = photo;
	 }
	 
    public Kanko getInformation() {
        return mInformation;
    }
    
    public void setInformation(Kanko information) {
        this.mInformation = information;
    }
	
}
