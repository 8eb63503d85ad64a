/*
 * Adds nothing to MyShopMenu; it exists only as a separate type.
 */
package com.pelvorio.kuaima.control;

public class SupplierShopMenu extends MyShopMenu
{
}
