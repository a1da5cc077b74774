/*
 * Creates user XML parse handlers for the base factory, each given the user list set here.
 */
package app.useraccess;

import xml.BaseHandlerFactory;
import xml.BaseXmlHandler;

//
//  Parse user XML handler
//

public class UserHandlerFactory extends BaseHandlerFactory {

	// user list
	private UserList users;


	@Override
	protected BaseXmlHandler createHandler() {
		UserParseHandler handler = new UserParseHandler();
		// setUsers must be called before parsing, because the handler adds each parsed user to
		// this list.
		handler.setUsers(users);
		return handler;
	}

	public void setUsers(UserList users) {
		this.users = users;
	}
}
