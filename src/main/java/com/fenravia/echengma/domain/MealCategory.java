/*
 * Serializable meal category; meals is null until it is set, so callers must set it before they
 * iterate over it.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 菜品分类实体类; meals is filled on the client by FoodMenuPager
 */
public class MealCategory implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String name;//分类名字
	private List<Meal> meals;//该分类下的菜
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<Meal> getMeals() {
		return meals;
	}
	public void setMeals(List<Meal> meals) {
		this.meals = meals;
	}
	
}
