package se.dradedex.net;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ping service of the HTTP server (see {@link JettyHttpServer#PING_SERVLET_URI}).
 * It answers with one line, which the album sharing access test looks for.
 */
public class PingServlet extends HttpServlet {

  protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    out.println("MileNix album sharing");
    out.close();
  }
}
