/*
 * Carries an integer no and a list of option strings.
 */
package cn.draravik.entity.vo;

import lombok.Data;

import java.util.List;

@Data
public class SpeakVO {

    private Integer no;

    private List<String> options;
}
