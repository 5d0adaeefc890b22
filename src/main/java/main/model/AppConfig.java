/*
 * Serializable holder for an update prompt's title, content and download address; Lombok generates
 * the accessors, and its setters return this so calls can be chained.
 */
package main.model;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AppConfig implements Serializable {

    private static final long serialVersionUID = -3914046380112307401L;

    // 更新标题
    private String updateTitle;
    // 更新内容
    private String updateContent;
    // 下载地址
    private String downloadUrl;
}
