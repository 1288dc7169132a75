/*
 * Extends Kanko with a coordinate, a list of ModernPhoto objects, a representative photo id and an
 * icon id, all as plain getter and setter pairs. The two id strings start empty, while the
 * coordinate and the list stay null until set.
 */
package melbevel.core.english.model;

import java.util.List;

public class ShootingLocation extends Kanko {
	private String mRepresentativePhotoId = "";
	private String mIconId = "";
	private Coordinate mCoordinate;
	private List<ModernPhoto> mPhotos;
	
	public Coordinate getCoordinate() {
		return mCoordinate;
	}
	
	public void setCoordinate(Coordinate coordinate) {
		this.mCoordinate = coordinate;
	}
	
	public List<ModernPhoto> getPhotos() {
		return mPhotos;
	}
	
	public void setPhotos(List<ModernPhoto> photos) {
		this.mPhotos = photos;
	}
	
	public String getRepresentativePhotoId() {
		return mRepresentativePhotoId;
	}
	
	public void setRepresentativePhotoId(String representativePhotoId) {
		mRepresentativePhotoId = representativePhotoId;
	}
	
	public String getIconId() {
		return mIconId;
	}
	
	public void setIconId(String iconId) {
		this.mIconId = iconId;
	}
	
}
