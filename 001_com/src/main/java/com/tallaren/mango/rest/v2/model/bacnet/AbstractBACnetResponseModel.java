/*
 * Empty base type for BACnet REST response models; holds no state.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

public abstract class AbstractBACnetResponseModel {

}
