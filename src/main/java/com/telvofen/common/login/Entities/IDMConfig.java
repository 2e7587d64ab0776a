/*
 * IDM settings, using only the inherited base OAuth endpoint and client fields.
 */
package com.telvofen.common.login.Entities;

public class IDMConfig extends BaseOAuthConfig {


}
