package com.fenravia.echengma.base.impl.express;

import static com.fenravia.echengma.base.impl.express.ExpressSteps.*;
import static org.junit.Assert.*;

import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.domain.StateAndStep;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import backend.Server;

/** The rules the express screens rest on, straight at the server: roles, states, paging. */
public class ExpressActionsTest {
	private static final String USER = "13800000001", OTHER = "13800000002", EXPRESSMAN = "13800000004",
			EXPRESS_ADMIN = "13800000005", ADMIN = "13800000009";
	private Server server;

	@Before
	public void setUp() throws Exception {
		server = Server.start(0);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private static JsonObject json(String reply) {
		assertTrue(reply, reply.startsWith("200 "));
		return JsonParser.parseString(reply.substring(4)).getAsJsonObject();
	}

	private String as(String telphone, String action, Express express) throws Exception {
		return call(server, telphone, action, "id", "" + express.getId());
	}

	@Test
	public void sessionsAndRolesAreEnforced() throws Exception {
		Express mine = request(server, USER, "中通");
		assertEquals("200 {\"msg\":\"noSession\"}", call(server, null, "express_add", "content", "x", "tempAddress", "y"));
		assertEquals("200 {\"msg\":\"noSession\"}", call(server, null, "express_list"));
		assertEquals("200 {\"msg\":\"ok\",\"list\":[],\"totalCount\":0}", call(server, null, "comment_expressList"));
		for (String action : new String[] { "express_submitList", "express_calculateExpresss", "express_allExpresss",
				"express_refundExpresss", "express_calculateAllExpresss" }) {
			assertTrue(action, call(server, USER, action).startsWith("403 "));
		}
		assertTrue(call(server, EXPRESSMAN, "express_allExpresss").startsWith("403 "));
		assertTrue(call(server, EXPRESSMAN, "express_lastMonthCalculateAllExpresss", "apart", "1").startsWith("403 "));
		assertTrue(call(server, EXPRESS_ADMIN, "express_submitList").startsWith("403 "));
		assertTrue(as(EXPRESS_ADMIN, "express_acceptExpress", mine).startsWith("403 "));
		assertEquals(1, json(call(server, ADMIN, "express_submitList")).get("totalCount").getAsInt());
		assertEquals(1, json(call(server, EXPRESS_ADMIN, "express_allExpresss")).get("totalCount").getAsInt());

		assertTrue(as(OTHER, "express_show", mine).startsWith("403 "));
		assertTrue(as(OTHER, "express_cancelExpress", mine).startsWith("403 "));
		assertTrue(call(server, USER, "express_show", "id", "999999").startsWith("404 "));
		assertEquals("中通", json(as(EXPRESSMAN, "express_show", mine)).getAsJsonObject("express").get("content").getAsString());
		assertFalse(as(EXPRESSMAN, "express_show", mine).contains("password"));
		assertEquals(0, json(call(server, OTHER, "express_list")).get("totalCount").getAsInt());

		as(EXPRESSMAN, "express_acceptExpress", mine);
		assertTrue(as(OTHER, "express_successExpress", mine).startsWith("403 "));
		assertTrue(call(server, OTHER, "comment_add", "express.id", "" + mine.getId(), "content", "好").startsWith("403 "));
		assertEquals(2, mine.getStateAndStep().getStepNow().intValue());
	}

	@Test
	public void requestsGoThroughTheStateModel() throws Exception {
		server.store().expressOn = "0";
		assertEquals("closed", json(call(server, USER, "express_add", "content", "中通", "tempAddress", "地址")).get("msg").getAsString());
		server.store().expressOn = "1";
		String longText = new String(new char[101]).replace('\0', '件');
		assertNotEquals("ok", json(call(server, USER, "express_add", "content", longText, "tempAddress", "地址")).get("msg").getAsString());
		assertEquals("ok", json(call(server, USER, "express_add", "content", "中通", "tempAddress", "地址", "remark", "")).get("msg").getAsString());
		Express a = server.store().expresses.get(0);
		StateAndStep state = a.getStateAndStep();
		assertEquals("#1/订单已提交@", state.getSteps());
		assertFalse(state.getComplete() || state.getStop());

		assertEquals("notComplete", json(call(server, USER, "comment_add", "express.id", "" + a.getId(), "content", "好")).get("msg").getAsString());
		assertEquals(a.getId().longValue(), json(as(EXPRESSMAN, "express_acceptExpress", a)).get("expressId").getAsLong());
		assertEquals("taken", json(as(ADMIN, "express_acceptExpress", a)).get("msg").getAsString());
		assertEquals(EXPRESSMAN, a.getExpressman().getTelphone());
		assertEquals("2", json(as(USER, "express_cancelExpress", a)).get("msg").getAsString());
		as(EXPRESSMAN, "express_problemExpress", a);
		assertEquals(0, json(as(EXPRESSMAN, "express_problemExpress", a)).get("expressId").getAsLong());
		as(EXPRESSMAN, "express_successExpress", a);
		assertEquals("#1/订单已提交@#2/已接单@#8/问题订单@#9/已完成@", state.getSteps());
		assertTrue(state.getStop() && state.getComplete());
		assertEquals(0, json(as(EXPRESSMAN, "express_successExpress", a)).get("expressId").getAsLong());
		assertEquals("ok", json(call(server, USER, "comment_add", "express.id", "" + a.getId(), "content", "好")).get("msg").getAsString());
		assertEquals("commented", json(call(server, USER, "comment_add", "express.id", "" + a.getId(), "content", "好")).get("msg").getAsString());
		assertEquals(5, state.getStepNow().intValue());

		Express b = request(server, USER, "圆通");
		assertEquals("1", json(as(USER, "express_cancelExpress", b)).get("msg").getAsString());
		assertEquals("1", json(as(USER, "express_cancelExpress", b)).get("msg").getAsString());
		assertEquals("2", json(as(EXPRESSMAN, "express_acceptExpress", b)).get("msg").getAsString());
		assertEquals("2", json(as(EXPRESSMAN, "express_refuseExpress", b)).get("msg").getAsString());
		assertEquals("#1/订单已提交@#0/用户取消订单(未付款)@", b.getStateAndStep().getSteps());

		Express c = request(server, USER, "韵达");
		as(EXPRESSMAN, "express_refuseExpress", c);
		assertEquals(0, json(call(server, EXPRESSMAN, "express_submitList")).get("totalCount").getAsInt());
		assertEquals(1, json(call(server, EXPRESSMAN, "express_successOrCompleteList")).get("totalCount").getAsInt());
		assertEquals(2, json(call(server, EXPRESS_ADMIN, "express_refundExpresss")).get("totalCount").getAsInt());
		assertEquals(0, json(as(EXPRESSMAN, "express_successExpress", c)).get("expressId").getAsLong());
	}

	@Test
	public void listsPageAsTheScreensAsk() throws Exception {
		for (int i = 1; i <= 12; i++) {
			accepted(server, USER, EXPRESSMAN, "快递" + i);
		}
		JsonObject first = json(call(server, USER, "express_list"));
		JsonArray list = first.getAsJsonArray("list");
		assertEquals(12, first.get("totalCount").getAsInt());
		assertEquals("快递12", list.get(0).getAsJsonObject().get("content").getAsString());
		String lastId = list.get(9).getAsJsonObject().get("id").getAsString();
		JsonArray rest = json(call(server, USER, "express_list", "lastId", lastId)).getAsJsonArray("list");
		assertEquals(2, rest.size());
		assertEquals("快递1", rest.get(1).getAsJsonObject().get("content").getAsString());

		Express newest = server.store().expresses.get(11);
		as(EXPRESSMAN, "express_successExpress", newest);
		JsonObject page1 = json(call(server, EXPRESSMAN, "express_successOrCompleteList", "pageNum", "1", "apartToday", "0"));
		assertEquals(10, page1.getAsJsonArray("list").size());
		assertEquals("快递11", page1.getAsJsonArray("list").get(0).getAsJsonObject().get("content").getAsString());
		assertEquals("1", page1.get("checkHasData").getAsString());
		assertEquals(2, page1.get("pageNum").getAsInt());
		JsonObject page2 = json(call(server, EXPRESSMAN, "express_successOrCompleteList", "pageNum", "2"));
		assertEquals("快递12", page2.getAsJsonArray("list").get(1).getAsJsonObject().get("content").getAsString());
		assertEquals("0", page2.get("checkHasData").getAsString());
		assertEquals("200 {\"msg\":\"done\"}", call(server, EXPRESSMAN, "express_successOrCompleteList", "pageNum", "3"));
	}
}
