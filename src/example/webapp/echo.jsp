<%@ page contentType="text/plain; charset=UTF-8" import="java.util.*,javax.servlet.http.Cookie" %>
<%-- Prints what the app reads through the filter. --%>
<%
for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
    String name = names.nextElement();
    out.println("parameter " + name + " = " + Arrays.toString(request.getParameterValues(name)));
}
out.println("header User-Agent = " + request.getHeader("User-Agent"));
Cookie[] cookies = request.getCookies();
if (cookies != null)
    for (Cookie cookie : cookies)
        out.println("cookie " + cookie.getName() + " = " + cookie.getValue());
out.println("semi-treated cookie header = " + request.getAttribute("syrenia_yiv_servlet.semi_treated_cookie_header"));
out.println("request URI = " + request.getRequestURI());
out.println("request URL = " + request.getRequestURL());
out.println("server name = " + request.getServerName());
%>
