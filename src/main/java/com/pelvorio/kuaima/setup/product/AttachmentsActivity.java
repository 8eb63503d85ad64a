/*
 * Inherits all behaviour of PageActivity without adding or overriding anything.
 */
package com.pelvorio.kuaima.setup.product;

public class AttachmentsActivity extends PageActivity {
}
