/*
 * Serializable statistics record. Every number is boxed, so a field that was never set reads as
 * null and must be checked before it is unboxed.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

/**
 * 统计结果: 一段时间(或一个人)的订单数,金额和各状态的数量
 */
public class CalculateBean implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String name;//标题,如 2016年02月
	/**
	 * The per-state counts below are separate fields; nothing here checks that they add up to
	 * totalAmount.
	 */
	private Integer totalAmount;//总单数
	private Double totalFee;//总金额
	private Integer success;//顺利完成
	private Integer problem;//异常订单
	private Integer refuse;//拒绝接单
	private Integer cancel;//尚未完成
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(Integer totalAmount) {
		this.totalAmount = totalAmount;
	}
	public Double getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(Double totalFee) {
		this.totalFee = totalFee;
	}
	public Integer getSuccess() {
		return success;
	}
	public void setSuccess(Integer success) {
		this.success = success;
	}
	public Integer getProblem() {
		return problem;
	}
	public void setProblem(Integer problem) {
		this.problem = problem;
	}
	public Integer getRefuse() {
		return refuse;
	}
	public void setRefuse(Integer refuse) {
		this.refuse = refuse;
	}
	public Integer getCancel() {
		return cancel;
	}
	public void setCancel(Integer cancel) {
		this.cancel = cancel;
	}
	
}
