/*
 * Nests a list of photo news items, each with an id, a title and a list image, inside a data
 * object.
 */
package com.fenravia.echengma.domain;

import java.util.ArrayList;

public class PhotosBean {
	public PhotosData data;
	
	public class PhotosData {
		public ArrayList<PhotoNews> news;
	}
	public class PhotoNews {
		public int id;
		public String title;
		public String listimage;
	}
}
