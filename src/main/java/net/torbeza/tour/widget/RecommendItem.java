/*
 * Holds one recommendation entry: a title, a subtitle, a rating score and an image. The image is a
 * slice of a byte array, imageLength bytes from imageStartIdx. The array reference is kept as
 * passed, and the range is not checked against its length.
 */
package net.torbeza.tour.widget;

public class RecommendItem {
	private byte[] recommendImages;
	private int imageStartIdx;
	private int imageLength;
	private String title;
	private String subTitle;
	private float ratingScore;
	
	public byte[] getRecommendImages() {
		return recommendImages;
	}
	
	public int getImageStartIdx() {
		return imageStartIdx;
	}
	
	public int getImageLength() {
		return imageLength;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubTtitle() {
		return subTitle;
	}

	public float getRatingScore() {
		return ratingScore;
	}

	public RecommendItem(byte[] recommendImages, int imageStartIdx, int imageLength, String title, String subTitle, float ratingScore) {
		this.recommendImages = recommendImages;
		this.imageStartIdx = imageStartIdx;
		this.imageLength = imageLength;
		this.title = title;
		this.subTitle = subTitle;
		this.ratingScore = ratingScore;
	}
}
