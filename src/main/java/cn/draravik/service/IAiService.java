/*
 * Declares no methods; it exists only as a type.
 */
package cn.draravik.service;

public interface IAiService {
}
