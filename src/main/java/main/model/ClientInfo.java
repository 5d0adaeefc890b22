/*
 * Serializable Lombok data class that declares no instance fields; only its serial version id is
 * set.
 */
package main.model;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ClientInfo implements Serializable {

    private static final long serialVersionUID = -1523394706208814925L;
}
