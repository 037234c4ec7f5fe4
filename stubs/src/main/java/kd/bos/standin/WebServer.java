/*
 * Host stand-in: the host's web container. Starts Jetty on localhost (port Settings.httpPort()) with context path
 * /ierp, mounts NoCodeServlet at /nocode/* and the stand-in login (LoginServlet) at /api/login.do, and a filter
 * that binds a RequestContext to each request: the user named by the X-User-Id header, else Settings.userId()
 * ("-1" is a guest).
 */
package kd.bos.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.servlet.NoCodeServlet;

public final class WebServer {
	public static final String USER_HEADER = "X-User-Id";

	private WebServer() {
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Settings.httpPort());
		System.out.println("NoCode web started: " + Settings.domainUrl() + "/nocode/");
		server.join();
	}

	/** Starts the server on localhost; port 0 picks a free port (see port(server)). */
	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/ierp");
		context.addFilter(new FilterHolder(new ContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new NoCodeServlet()), "/nocode/*");
		context.addServlet(new ServletHolder(new LoginServlet()), "/api/login.do");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	static final class ContextFilter implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
				throws IOException, ServletException {
			String user = ((HttpServletRequest) req).getHeader(USER_HEADER);
			RequestContext.create(user == null || user.trim().isEmpty() ? Settings.userId() : user.trim());
			try {
				chain.doFilter(req, resp);
			} finally {
				RequestContext.remove();
			}
		}
	}
}
