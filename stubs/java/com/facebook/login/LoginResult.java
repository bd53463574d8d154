// Stand-in for the Facebook SDK's LoginResult: the outcome of a stand-in sign-in (the token is current once it is reported).
package com.facebook.login;

public class LoginResult {
}
