/*
 * IOException subtype with no body, which callers can catch apart from other I/O failures.
 */
package com.ixrinor.pro.utils;

import java.io.IOException;

public class OutOfMemoryOException extends IOException {

}
