/*
 * Public abstract base that adds no members to ParentBase.
 */
package app.base;

public abstract class BaseSettings extends ParentBase {  /* empty */ }
