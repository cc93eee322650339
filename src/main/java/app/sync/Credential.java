/*
 * Holds a token together with the time until which it stays valid.
 */
package app.sync;

import app.location.api.Component;

public class Credential implements Component
{
    public String token;
    public long validUntil;

    public Credential(String token, long validUntil)
    {
        this.token = token;
        this.validUntil = validUntil;
    }
}
