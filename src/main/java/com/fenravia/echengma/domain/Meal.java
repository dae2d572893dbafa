/*
 * Holds a dish's data (name, price, listing state, category, image, seller, monthly sales, linked
 * orders and order amounts, instruction and seller name) plus a count field. Money is rounded to
 * two decimal places with the same US-symbol pattern both when set through setMoney and when read
 * through getMoney. All other members are plain getters and setters.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * @ClassName: Meal
 * @Description: 菜品实体类
 */
public class Meal implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so Java serialization skips it and Gson ignores it by default; setMoney uses it
	 * while getMoney builds its own.
	 */
	transient DecimalFormat df = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
	
	private Long id;
	private String name;//套餐的名字
	private Double money;//套餐的金额
	private Integer State;//0是未上架，1表示已上架
	private MealCategory mealCategory;//菜品所属的分类
	private String headerImage;//套餐的图片
	private Seller seller;//每个菜都是商家的
	private Integer monthlySales;//月销量
	/**
	 * Starts as an empty HashSet; amountOfOrderMeals has no initializer and stays null until set.
	 */
	private Set<Order> orders = new HashSet<Order>();//与订单多对多关联
	private Set<AmountOfOrderMeal> amountOfOrderMeals;
	private Integer count; // 数量,不保存到数据库,在传给服务器的时候有用
	private String instruction;
	private String sellerName;

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public Set<AmountOfOrderMeal> getAmountOfOrderMeals() {
		return amountOfOrderMeals;
	}

	public void setAmountOfOrderMeals(Set<AmountOfOrderMeal> amountOfOrderMeals) {
		this.amountOfOrderMeals = amountOfOrderMeals;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getSellerName() {
		return sellerName;
	}

	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
	}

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

	/**
	 * Requires money to be non-null; e.g. 9.5 formats to "9.50" and parses back to 9.5, so the
	 * returned Double carries no trailing zeros.
	 */
	public Double getMoney() {
		DecimalFormat df = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
		return Double.parseDouble(df.format(money));
	}

	/**
	 * Rounds before storing, e.g. 3.456 becomes "3.46" and is stored as 3.46; null skips the
	 * rounding and is stored as is.
	 */
	public void setMoney(Double money) {
		if (money != null) {
			String moneyString = df.format(money);
			money = Double.parseDouble(moneyString);
		}
		this.money = money;
	}

	public Seller getSeller() {
		return seller;
	}

	public void setSeller(Seller seller) {
		this.seller = seller;
	}

	public MealCategory getMealCategory() {
		return mealCategory;
	}

	public void setMealCategory(MealCategory mealCategory) {
		this.mealCategory = mealCategory;
	}

	public String getHeaderImage() {
		return headerImage;
	}

	public void setHeaderImage(String headerImage) {
		this.headerImage = headerImage;
	}

	public Integer getState() {
		return State;
	}

	public void setState(Integer state) {
		State = state;
	}

	public Set<Order> getOrders() {
		return orders;
	}

	public void setOrders(Set<Order> orders) {
		this.orders = orders;
	}

	public Integer getMonthlySales() {
		return monthlySales;
	}

	public void setMonthlySales(Integer monthlySales) {
		this.monthlySales = monthlySales;
	}
	
	
}
