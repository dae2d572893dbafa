package backend;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Working replacement of the SD backend (not to be had here): Jetty on 127.0.0.1, context /SD with
 * servlet sessions (JSESSIONID cookie, Path=/SD), one dispatcher that turns NAME.action into the
 * method NAME of {@link Actions} (users, sellers, banners),
 * {@link OrderActions}, {@link ExpressActions} or {@link CardActions}, data in memory ({@link Store}) seeded from stubs/backend/seed.json
 * (system property sd.seed). The app reaches it through the JVM proxy settings, so both hosts it
 * names (www.server.example, www.app-server.example) land here with the same /SD paths.
 */
public class Server {

	/** Fields never written: DecimalFormat helpers, back links (cycles) and passwords. */
	static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			String name = f.getDeclaringClass().getSimpleName() + "." + f.getName();
			return f.getName().equals("df") || Store.HIDDEN.contains(name);
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	private final org.eclipse.jetty.server.Server jetty;
	private final Store store;

	private Server(org.eclipse.jetty.server.Server jetty, Store store) {
		this.jetty = jetty;
		this.store = store;
	}

	/** Starts on 127.0.0.1:port (0 = a free port), seeded afresh. */
	public static Server start(int port) throws Exception {
		Store store = new Store(System.getProperty("sd.seed", "stubs/backend/seed.json"));
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/SD");
		context.addServlet(new ServletHolder(new Dispatcher(store, new Actions(store), new OrderActions(store),
				new ExpressActions(store), new CardActions(store))), "/*");
		jetty.setHandler(context);
		jetty.start();
		return new Server(jetty, store);
	}

	public int getPort() {
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		jetty.stop();
	}

	/** The data the server works on (tests set a payment or read a state through it). */
	public Store store() {
		return store;
	}

	/** The last verify code "texted" to this phone, or null. */
	public String lastVerifyCode(String telphone) {
		synchronized (store) {
			return store.verifyCodes.get(telphone);
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("SD backend on 127.0.0.1:" + server.getPort());
		server.jetty.join();
	}

	/** Ends an action with an HTTP status and {"msg":msg} (200 + noSession asks the app to log in again). */
	static class Halt extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Halt(int status, String msg) {
			super(msg, null, false, false);
			this.status = status;
		}
	}

	/** /SD/NAME.action (GET or POST) → NAME(Call) of the action object that has it; every reply is a JSON object. */
	static class Dispatcher extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final Store store;
		private final Object[] actions;

		Dispatcher(Store store, Object... actions) {
			this.store = store;
			this.actions = actions;
		}

		/** The object whose public method NAME(Call) answers the action. */
		private Object owner(String name) throws NoSuchMethodException {
			for (Object a : actions) {
				try {
					a.getClass().getMethod(name, Call.class);
					return a;
				} catch (NoSuchMethodException e) {
					// the next one may have it
				}
			}
			throw new NoSuchMethodException(name);
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			req.setCharacterEncoding("UTF-8");
			String path = req.getPathInfo() == null ? "" : req.getPathInfo();
			String name = path.startsWith("/") && path.endsWith(".action")
					? path.substring(1, path.length() - ".action".length()) : "";
			int status = 200;
			Object reply;
			try {
				Object owner = owner(name);
				Method m = owner.getClass().getMethod(name, Call.class);
				synchronized (store) {
					store.lastQuery = req.getQueryString();
					reply = m.invoke(owner, new Call(req, store));
				}
			} catch (NoSuchMethodException e) {
				status = 404;
				reply = msg("noSuchAction");
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof Halt) {
					status = ((Halt) e.getCause()).status;
					reply = msg(e.getCause().getMessage());
				} else {
					e.getCause().printStackTrace();
					status = 500;
					reply = msg("serverError");
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			resp.setStatus(status);
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(gson.toJson(reply));
		}

		private static Map<String, Object> msg(String msg) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("msg", msg);
			return map;
		}
	}
}
