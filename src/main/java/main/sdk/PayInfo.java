/*
 * Serializable payment request holding payload, item id, price and currency, all as strings;
 * Lombok generates accessors, with chained setters returning this.
 */
package main.sdk;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PayInfo implements Serializable {

    private static final long serialVersionUID = -2430399545010503616L;

    // 支付参数
    private String payload;
    // 支付项 id
    private String itemId;
    // 价格
    private String price;
    // 货币代码
    private String currency;
}
