/*
 * Serializable pair of an id and an amount with plain accessors; both are boxed, so either can be
 * null.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

/**
 * 订单中某个菜的数量 (order line); the app itself reads none of it
 */
public class AmountOfOrderMeal implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private Integer amount;//数量
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getAmount() {
		return amount;
	}
	public void setAmount(Integer amount) {
		this.amount = amount;
	}
	
}
