/*
 * Holds only the status string of a request result.
 */
package com.telvenor.ic.base.json;

/**
 * 网络请求返回结果，统一判断结果是否正确
 */
public class RequestResult {
    public String status;

}
