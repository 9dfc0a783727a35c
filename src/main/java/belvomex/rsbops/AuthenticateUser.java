/*
 * Authenticates the current HTTP request's user by passing the username and password inputs to the
 * servlet container's login. Any failure, such as rejected credentials, is rethrown as an
 * RSBException coded rsbAuthenticateUser that carries the original message.
 */
package belvomex.rsbops;

import rsbserver.HttpService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class AuthenticateUser implements RSBOperation
{
	public String info() 
	{
		return ("<rsb:info desc='This authenticates a given user in the request.'>" +
				"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name='username' desc='The user name to authenticate.' required='true' />" +
				"<input name='password' desc='The user password to authenticate.' required='true' />" +
				"</rsb:info>");		
	}

	
	
	@Override
	public void exec(RSBContext rsbContext) 
	{
		try
		{
			HttpServletRequest req = (HttpServletRequest)((HttpService)rsbContext.getService("http.service")).getRequest();
			HttpServletResponse resp = (HttpServletResponse)((HttpService)rsbContext.getService("http.service")).getResponse();
			
			// HttpServletRequest.login throws ServletException when the container does not accept
			// the credentials, and the catch below reports that as this operation's error.
			req.login(rsbContext.getInput("username"), rsbContext.getInput("password"));
			
		}
		catch(Exception e)
		{
			throw new RSBException("rsbAuthenticateUser", e.getMessage());
		}	
	}
}
