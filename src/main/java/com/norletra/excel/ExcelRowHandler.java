package com.norletra.excel;

/**
 * excel行数据处理器
 */
public interface ExcelRowHandler<T> {

    /**
     * excel中每行数据的业务处理
     *
     * @param row excel中的行数据(行下的每列以数组的形式存在)
     */
    T handler(Object[] row);

}
