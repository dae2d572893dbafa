/*
 * Tracks one workflow's progress for an order, an express item or a card order. It records the
 * current step, whether the workflow is complete, the encoded list of steps, and whether it was
 * stopped, at which step and why. All members are plain accessors; complete and stop start as
 * false when an instance is constructed.
 */
package com.fenravia.echengma.domain;

import java.io.Serializable;

public class StateAndStep implements Serializable{
	private static final long serialVersionUID = 1L;
	
	
	private Long id;
	/**
	 * Nothing in this class ties an instance to exactly one of order, express or cardOrder; each
	 * link is set independently.
	 */
	private Order order;//关联到订单
	private Express express;//关联到快递
	private CardOrder cardOrder;//关联到卡订单
	private Integer stepNow;//目前处于第几步
	private Boolean complete = false;//是否完成,默认为false
	
	//以#a/b@分割每一步的状态,例如#1/未配货@#2/已配货@
	private String steps;
	//是否中止,默认为false
	private Boolean stop = false;
	/**
	 * Holds a single step number as one Integer.
	 */
	private Integer reasonOfStopStep;//出了问题的那些步骤号
	private String reasonOfStop;//出了问题的原因
	
	
	
	public CardOrder getCardOrder() {
		return cardOrder;
	}
	public void setCardOrder(CardOrder cardOrder) {
		this.cardOrder = cardOrder;
	}
	public Express getExpress() {
		return express;
	}
	public void setExpress(Express express) {
		this.express = express;
	}
	public Order getOrder() {
		return order;
	}
	public void setOrder(Order order) {
		this.order = order;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Integer getStepNow() {
		return stepNow;
	}
	public void setStepNow(Integer stepNow) {
		this.stepNow = stepNow;
	}
	public Boolean getComplete() {
		return complete;
	}
	public void setComplete(Boolean complete) {
		this.complete = complete;
	}
	public String getSteps() {
		return steps;
	}
	public void setSteps(String steps) {
		this.steps = steps;
	}
	public Boolean getStop() {
		return stop;
	}
	public void setStop(Boolean stop) {
		this.stop = stop;
	}
	public Integer getReasonOfStopStep() {
		return reasonOfStopStep;
	}
	public void setReasonOfStopStep(Integer reasonOfStopStep) {
		this.reasonOfStopStep = reasonOfStopStep;
	}
	public String getReasonOfStop() {
		return reasonOfStop;
	}
	public void setReasonOfStop(String reasonOfStop) {
		this.reasonOfStop = reasonOfStop;
	}
	
	
	
}
