package com.calvodex.sdpod.v3api.bean;

/**
 * An asset of the v3 API, with the configuration item (ci) that stands for it.
 */
public class AssetBean extends EntityBeanObject {
}
