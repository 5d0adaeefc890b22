/*
 * Serializable pair of a script error message and its call stack, with chainable Lombok accessors.
 */
package main.model;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JsStack implements Serializable {

    private static final long serialVersionUID = 6521350744811570822L;

    // 错误信息
    private String message;
    // js 调用栈
    private String stack;
}
