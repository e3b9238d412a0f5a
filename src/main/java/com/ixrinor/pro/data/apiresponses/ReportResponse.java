/*
 * An empty class with no fields or methods of its own.
 */
package com.ixrinor.pro.data.apiresponses;

public class ReportResponse {

}
