package com.oe.common.oauth;

public abstract class OAuthProvider {
}
