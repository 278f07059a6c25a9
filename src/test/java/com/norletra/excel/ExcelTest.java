/*
 * Round-trip tests for ExcelWriter and ExcelReader. Beans are written to an xlsx file and maps to
 * an xls servlet response, and each is read back with and without column types. Formula cells must
 * come back as their cached results. Writers or readers missing columns, output or input must
 * throw.
 */
package com.norletra.excel;

import com.norletra.vo.KeyValue;
import com.norletra.vo.Page;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.Assert.*;

public class ExcelTest {

    /**
     * There is no setter, so the test assigns city directly, which is allowed from the enclosing
     * class.
     */
    public static class Customer {
        private String city;

        public String getCity() { return city; }
    }

    /**
     * created and photo have no getters, so the columns reading them pass only if the writer can
     * read a field without a getter.
     */
    public static class Order {
        private String name;
        private BigDecimal amount;
        private Date created = new Date(0);
        private Customer customer = new Customer();
        private File photo;

        public String getName() { return name; }
        public BigDecimal getAmount() { return amount; }
        public Customer getCustomer() { return customer; }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static List<Object[]> read(ExcelReader reader) {
        List<Object[]> rows = new ArrayList<>();
        // The handler returns the result of add; the refused-case test shows a handler returning
        // null is also accepted.
        reader.rowHandler(row -> rows.add(row)).read();
        return rows;
    }

    @Test
    public void beansToAnXlsxFileAndBack() throws Exception {
        File photo = temp.newFile("photo.jpg");
        // An 8x8 JPEG on disk serves as the image to embed.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Order order = new Order();
        order.name = "订单1";
        order.amount = new BigDecimal("12.345");
        order.customer.city = "上海";
        order.photo = photo;
        File out = temp.newFile("orders.xlsx");
        // Columns cover a plain property, one given 2 as its third argument, the nested path
        // customer.city, a getter-less date, a formatter that receives the value and the row
        // object, and the photo column.
        ExcelWriter.create().outputFile(out).setSheetName("订单").setDatas(Arrays.asList(order))
                .addColumn(new ExcelColumn("名称", "name"))
                .addColumn(new ExcelColumn("金额", "amount", 2))
                .addColumn(new ExcelColumn("城市", "customer.city"))
                .addColumn(new ExcelColumn("时间", "created"))
                .addColumn(new ExcelColumn("标签", "name", (value, data) -> value + "/" + ((Order) data).getAmount()))
                .addColumn(new ExcelColumn("照片", "photo", 30, null))
                .writer();
        // Exactly one picture must be embedded, coming from the photo column.
        assertEquals(1, new XSSFWorkbook(out).getAllPictures().size());

        // Each reader column is a type plus an optional Integer; only the amount column gets 1,
        // and it reads back as 12.3.
        List<KeyValue<Class<?>, Integer>> columns = Arrays.asList(new KeyValue<>(String.class), new KeyValue<>(BigDecimal.class, 1),
                new KeyValue<>(String.class), new KeyValue<>(String.class), new KeyValue<>(String.class), new KeyValue<>(String.class));
        // offset(1) skips the header row, so only the data row is returned.
        List<Object[]> rows = read(ExcelReader.create().inputStream(new FileInputStream(out)).offset(1).setColums(columns));
        assertEquals(1, rows.size());
        // The date comes back as text in the yyyy-MM-dd HH:mm:ss pattern in the default time zone.
        // The formatter column shows the full 12.345, and the photo cell reads as "".
        assertEquals(Arrays.asList("订单1", new BigDecimal("12.3"), "上海", org.apache.commons.lang.time.DateFormatUtils.format(new Date(0), "yyyy-MM-dd HH:mm:ss"), "订单1/12.345", ""),
                Arrays.asList(rows.get(0)));

        XSSFWorkbook formulas = new XSSFWorkbook();
        org.apache.poi.ss.usermodel.Row row = formulas.createSheet().createRow(0);
        row.createCell(0).setCellFormula("1+2");
        row.createCell(1).setCellFormula("1<2");
        // evaluateAll stores the results in the cells, which is what the reader then returns.
        formulas.getCreationHelper().createFormulaEvaluator().evaluateAll();
        formulas.write(new java.io.FileOutputStream(out));
        // With no column types, the cells come back raw, as a Double 3.0 and a Boolean true.
        assertEquals(Arrays.asList(3.0, true), Arrays.asList(read(ExcelReader.create().inputStream(new FileInputStream(out))).get(0)));
    }

    @Test
    public void pagedMapsToAnXlsResponseAndBack() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The file name "export" gets its suffix from the type, giving export.xls in the response
        // header.
        ExcelWriter.create().setType(ExcelType.XLS).outputStream(response, "export")
                .setColumns(Arrays.asList(new ExcelColumn("编号", "id"), new ExcelColumn("名称", "name")))
                .setPage(new Page(2), page -> {
                    page.setRowCount(5);
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (int i = page.getOffset(); i < Math.min(5, page.getOffset() + page.getPageSize()); i++) {
                        Map<String, Object> row = new HashMap<>();
                        row.put("id", i + 1);
                        row.put("name", "n" + (i + 1));
                        list.add(row);
                    }
                    return list;
                }).writer();
        assertTrue(response.getHeader("Content-disposition").contains("export.xls"));

        // With no offset the header row is included, so 1 header plus 5 data rows gives 6.
        List<Object[]> rows = read(ExcelReader.create().setType(ExcelType.XLS).inputStream(new ByteArrayInputStream(response.getContentAsByteArray()))
                .setColums(Arrays.asList(new KeyValue<>(String.class), new KeyValue<>(Object.class))));
        assertEquals(6, rows.size());
        assertEquals("编号", rows.get(0)[0]);
        // A String column type turns the numeric id 5 into "5".
        assertEquals("5", rows.get(5)[0]);
        assertEquals("n5", rows.get(5)[1]);
        // Read untyped, the first id comes back as the Double 1.0.
        assertEquals(1.0, read(ExcelReader.create().setType(ExcelType.XLS).offset(1).inputStream(new ByteArrayInputStream(response.getContentAsByteArray()))).get(0)[0]);
    }

    @Test
    public void missingOutputColumnsStreamOrHandlerAreRefused() {
        // Refused cases, in order: no output target; no columns; a parent folder that does not
        // exist; no input stream; an empty stream.
        Runnable[] refused = {
                () -> ExcelWriter.create().addColumn(new ExcelColumn("a")).writer(),
                () -> ExcelWriter.create().outputFile(new File(temp.getRoot(), "x.xlsx")).writer(),
                () -> ExcelWriter.create().outputFile(new File(temp.getRoot(), "none/x.xlsx")).addColumn(new ExcelColumn("a")).writer(),
                () -> ExcelReader.create().rowHandler(row -> null).read(),
                () -> ExcelReader.create().inputStream(new ByteArrayInputStream(new byte[0])).read()};
        for (Runnable runnable : refused) {
            try {
                runnable.run();
                // fail() throws AssertionError, which is not caught below, so a case that does not
                // throw fails the test.
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }
}
