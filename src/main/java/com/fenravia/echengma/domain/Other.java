/*
 * Serializable settings record whose meaning depends on its type; all of its data is carried in
 * two generic string slots.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

/**
 * 其他设置项, type 见 GlobalConstants (BANNERS, TIPS, OPENBUSINESS). For a banner source1 is the
 * image URL and source2 the seller id it opens ("" = none).
 */
public class Other implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	/**
	 * Boxed, so compare it with equals or unbox it after a null check; == on Integer compares
	 * references once values fall outside the small cached range.
	 */
	private Integer type;//类型
	private String source1;
	private String source2;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getSource1() {
		return source1;
	}
	public void setSource1(String source1) {
		this.source1 = source1;
	}
	public String getSource2() {
		return source2;
	}
	public void setSource2(String source2) {
		this.source2 = source2;
	}
	
}
