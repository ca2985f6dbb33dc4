/*
 * Serves product data to the applet: filtered and sorted pages of products, a page of products
 * flagged as exquisite, the "outer" carousel images, and one product's details. Each endpoint
 * builds a MyBatis-Plus lambda query and hands it to the product or carousel service. The detail
 * endpoint runs two lookups, the product and then its carousel rows, and merges them into one view
 * object.
 */
package cn.draravik.controller;

import cn.draravik.entity.po.JkProduct;
import cn.draravik.entity.po.ProductCarousel;
import cn.draravik.entity.vo.JkProductVO;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.service.JkProductService;
import cn.draravik.service.ProductCarouselService;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/product")
public class JkProductController {

    @Resource
    private JkProductService productService;

    @Resource
    private ProductCarouselService carouselService;

    /**
     * Only products with the fixed status value and a stock above zero are returned. The type and
     * name filters are added only when their parameters are non-blank, and the name uses a LIKE
     * match. A blank sort parameter adds no ORDER BY for that column.
     */
    @GetMapping("/list")
    public Page<JkProduct> list(UniPage uniPage,
                                @RequestParam(value = "dictValue", required = false) String dictValue,
                                @RequestParam(value = "product", required = false) String product,
                                @RequestParam(value = "priceSort", required = false) String priceSort,
                                @RequestParam(value = "saleSort", required = false) String saleSort
    ) {
        Page<JkProduct> page = new Page<>();
        page.setCurrent(uniPage.getCurrentPage());
        page.setSize(uniPage.getPageSize());
        // ascending unless "desc" is requested
        boolean priceAsc = !"desc".equals(priceSort);
        // The comparison is case-sensitive, so "DESC" or any other non-blank value sorts
        // ascending.
        boolean saleAsc = !"desc".equals(saleSort);
        // The price ordering is added before the sales ordering. When both parameters are given,
        // price is the primary key and sales only breaks ties.
        return productService.page(page , new LambdaQueryWrapper<JkProduct>()
                .eq(JkProduct::getProductStatus , "上架")
                .eq(StringUtils.isNotBlank(dictValue) , JkProduct::getProductType , dictValue)
                .like(StringUtils.isNotBlank(product) , JkProduct::getProductName , product)
                .gt(JkProduct::getProductStock,0)
                .orderBy(StringUtils.isNotBlank(priceSort), priceAsc, JkProduct::getProductPrice)
                .orderBy(StringUtils.isNotBlank(saleSort), saleAsc, JkProduct::getSales));
    }

    @GetMapping("/getExquisite")
    public Page<JkProduct> listExquisite(UniPage uniPage) {
        Page<JkProduct> page= uniPage.getPage();
        // The flag is compared with the text "true", so a row matches only if its stored value
        // equals that exact string.
        return productService.page(page, new LambdaQueryWrapper<JkProduct>().eq(JkProduct::getExquisite, "true"));
    }

    @GetMapping("/carousel")
    public List<ProductCarousel> getCarousel() {
        // The whole list is returned with no paging.
        return carouselService.list(new LambdaQueryWrapper<ProductCarousel>()
                .eq(ProductCarousel::getType, "outer"));
    }

    @GetMapping("/byId")
    public JkProductVO byId(@RequestParam("productId") Integer productId) {
        JkProduct jkProduct = productService.getById(productId);
        // An unknown id returns an empty view object, so the client gets a response body rather
        // than null.
        if (Objects.isNull(jkProduct)) {
            return new JkProductVO();
        }
        List<ProductCarousel> list = carouselService.list(new LambdaQueryWrapper<ProductCarousel>().eq(ProductCarousel::getProductId, productId));
        JkProductVO jkProductVO = new JkProductVO();
        // The carousel list is set after the copy, so the rows fetched for this product are what
        // the response carries.
        BeanUtils.copyProperties(jkProduct,jkProductVO);
        jkProductVO.setProductCarousels(list);
        return jkProductVO;
    }
}
