/*
 * Carries either username and password credentials or a JWT token for login; the token constructor
 * leaves an empty LoginModel.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.LoginModel;

public class LoginEvent {
	public LoginModel login;
    public String jwtToken;


	public LoginEvent(String username, String password) {
		login = new LoginModel(username, password);
        jwtToken = null;
	}

    public LoginEvent(String jwtToken)
    {
        login = new LoginModel();
        this.jwtToken = jwtToken ;
    }
}
