/*
 * Declares a FileProvider subclass that inherits all behaviour and adds nothing.
 */
package com.talbedor.mobilepos;

import androidx.core.content.FileProvider;

public class InvoicePdfFileProvider extends FileProvider {
}
