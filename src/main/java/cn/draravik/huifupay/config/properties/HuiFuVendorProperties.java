/*
 * Binds settings under the "huifu-vendor" prefix into a Spring bean through its setters and
 * exposes them through getters. It holds a separate set of identifiers, keys, product id and
 * notify address from HuiFuProperties. Nothing in this class reads, checks or defaults the values,
 * so a key missing from configuration leaves its field null.
 */
package cn.draravik.huifupay.config.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "huifu-vendor")
@Component
public class HuiFuVendorProperties {
	private String sysId;

	private String huifuId;
	private String publicKey;
	private String privateKey;
	private String productId;
	private String notifyUrl;

	public String getSysId() {
		return sysId;
	}

	public String getHuifuId() {
		return huifuId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getProductId() {
		return productId;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setHuifuId(String huifuId) {
		this.huifuId = huifuId;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
}
