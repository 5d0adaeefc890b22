/*
 * Serializable holder for a login's authorization string with its client and device info; Lombok
 * generates the accessors, and chained setters return this.
 */
package main.sdk;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;
import main.model.ClientInfo;
import main.model.DeviceInfo;

@Data
@Accessors(chain = true)
public class LoginResult implements Serializable {

    private static final long serialVersionUID = 2258553055313623796L;

    private String authorization;
    private ClientInfo clientInfo;
    private DeviceInfo deviceInfo;
}
