package cn.draravik.mapper;

/**
 * Injected only; no statement is used.
 */
public interface BusinessChannelMapper {

}
