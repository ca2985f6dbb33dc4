/*
 * Serves a mini-program user's own orders under /applet/order: deleting one, a paged list filtered
 * by status, one order's detail, counts per status group, and submitting a review. Most endpoints
 * resolve the caller through JkSecurityUtil.getCurrentUser. They then read orders through
 * MobileOrderMapper and each order's line items through MobileOrderItemMapper. Line items are
 * given a display name and image from the product or combo service. The controller holds no
 * mutable state beyond its injected collaborators. The review endpoint runs as one transaction
 * that adds a point, stores the review and moves the order to commented.
 */
package cn.draravik.controller;

import cn.draravik.constant.WxConstant;
import cn.draravik.entity.po.Combo;
import cn.draravik.entity.po.Course;
import cn.draravik.entity.po.JkPhysio;
import cn.draravik.entity.po.JkProduct;
import cn.draravik.entity.po.JkStore;
import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.entity.po.MobileOrder;
import cn.draravik.entity.po.MobileOrderItem;
import cn.draravik.entity.po.OrderReview;
import cn.draravik.entity.vo.MobileOrderDetailVO;
import cn.draravik.entity.vo.MobileOrderItemVO;
import cn.draravik.entity.vo.MobileOrderVO;
import cn.draravik.entity.vo.ResultData;
import cn.draravik.entity.vo.UniPage;
import cn.draravik.enums.OrderStatus;
import cn.draravik.exception.ServiceException;
import cn.draravik.mapper.CourseMapper;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.mapper.MobileOrderItemMapper;
import cn.draravik.mapper.MobileOrderMapper;
import cn.draravik.mapper.OrderReviewMapper;
import cn.draravik.service.ComboService;
import cn.draravik.service.JkPhysioService;
import cn.draravik.service.JkProductService;
import cn.draravik.service.JkStoreService;
import cn.draravik.utils.BeanCopyUtils;
import cn.draravik.utils.JkSecurityUtil;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applet/order")
public class WxOrderController {


    /**
     * The qualifier picks the RedisTemplate bean registered under the name kryoRedisTemplate.
     */
    @Autowired
    @Qualifier("kryoRedisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    @Resource
    private MobileOrderMapper mobileOrderMapper;
    @Resource
    private ComboService comboService;

    @Resource
    private JkProductService productService;
    @Resource
    private JkStoreService storeService;

    @Resource
    private MobileAppUserMapper mobileAppUserMapper;

    @Resource
    private JkPhysioService physioService;

    @Resource
    private MobileOrderItemMapper mobileOrderItemMapper;

    @Resource
    private OrderReviewMapper reviewMapper;

    @Resource
    private CourseMapper courseMapper;



    /**
     * 删除失效订单（只能删除自己的订单）
     */
    @PostMapping("/deleteInvalidOrder")
    public ResultData deleteInvalidOrder(@RequestParam("orderId")String orderId, HttpServletRequest request){
        // Here the user is resolved from the raw header value named by
        // WxConstant.APPLET_LOGIN_SIGN, whereas the other order endpoints pass the whole request.
        MobileAppUser mobileAppUser = JkSecurityUtil.getCurrentUser(request.getHeader(WxConstant.APPLET_LOGIN_SIGN));
        if(Objects.isNull(mobileAppUser)){
            throw new ServiceException(401,"无权访问");
        }
        // The query matches both the order id and the caller's id, so another user's order comes
        // back null and is refused exactly like a missing one.
        MobileOrder one = mobileOrderMapper.selectOne(new LambdaQueryWrapper<MobileOrder>().eq(MobileOrder::getOrderId, orderId).eq(MobileOrder::getMobileUserId, mobileAppUser.getId()));
        if(Objects.isNull(one)){
            throw new ServiceException("您无权限删除");
        }
        // The delete uses only the id, which is acceptable because ownership was proven by the
        // query above.
        mobileOrderMapper.deleteById(orderId);
        return ResultData.success();
    }


    /*** 获取个人不同状态订单  -----示例状态如下
     * unpaid,
     * not_shipped,
     * shipped,
     * received,
     * commented,
     * verified,
     * unverified,
     * request_refund,
     * refunded
     *
     * 可传单个，也可传多个订单状态（逗号分隔）
     * 传"request_refund,refunded"时查询售后状态不为0的订单，
     * 传其他状态时只查询售后状态为0的订单
     */
    @GetMapping("/getPersonOrders")
    public Page<MobileOrderVO> getPersonOrders(HttpServletRequest request,UniPage uniPage,@RequestParam(value = "orderStatus",required = false) String orderStatus){
        boolean afterSale = false;
        // Only this exact string switches to after-sale mode. "refunded,request_refund" or a value
        // with spaces is split as ordinary statuses and gets the after-sale status 0 filter.
        // Clearing orderStatus drops the status IN clause for after-sale queries.
        if("request_refund,refunded".equals(orderStatus)){
            orderStatus = "";
            afterSale = true;
            //查询售后订单，不按订单状态过滤
        }
        MobileAppUser mobileAppUser = JkSecurityUtil.getCurrentUser(request);

        if(Objects.isNull(mobileAppUser)){
            // An unresolved caller gets a null body here rather than an exception.
            return null;
        }
        List<String> orderStatusList = null;
        // For example, "unpaid,shipped" becomes ["unpaid","shipped"] and "unpaid" becomes
        // ["unpaid"]. A null or blank value leaves the list null, so the IN clause below is
        // skipped.
        if(StringUtils.isNotBlank(orderStatus) && orderStatus.contains(",")){
            String[] split = orderStatus.split(",");
            orderStatusList = Arrays.asList(split);
        }else if(StringUtils.isNotBlank(orderStatus)){
            orderStatusList = new ArrayList<>();
            orderStatusList.add(orderStatus);
        }

        Page<MobileOrder> page = new Page<>();
        page.setSize(uniPage.getPageSize());
        page.setCurrent(uniPage.getCurrentPage());
        // The boolean first argument switches each clause on or off. With "unpaid" the query is
        // user = caller AND status IN ('unpaid') AND after_sale_status = 0. In after-sale mode it
        // is user = caller AND after_sale_status <> 0. With no status, all of the caller's orders
        // are returned. Results are newest first.
        Page<MobileOrder> orderPage = mobileOrderMapper.selectPage(page, new LambdaQueryWrapper<MobileOrder>()
                .eq(MobileOrder::getMobileUserId, mobileAppUser.getId())
                .in(CollectionUtils.isNotEmpty(orderStatusList),MobileOrder::getStatus,orderStatusList)
                .eq(!afterSale && StringUtils.isNotBlank(orderStatus),MobileOrder::getAfterSaleStatus,0)
                .ne(afterSale,MobileOrder::getAfterSaleStatus,0)
                .orderByDesc(MobileOrder::getCreateTime));
        List<MobileOrder> records = orderPage.getRecords();
        List<MobileOrderVO> vos = new ArrayList<>();
        //调整前端显示(加入订单下的订单item项)
        for (MobileOrder order : records) {
            MobileOrderVO vo = new MobileOrderVO();
            BeanUtils.copyProperties(order,vo);
            // Items are loaded per order. A page of n orders therefore costs n extra queries, plus
            // one product or combo lookup per item.
            List<MobileOrderItem> wxOrderItems = mobileOrderItemMapper.selectList(new LambdaQueryWrapper<MobileOrderItem>()
                    .eq(MobileOrderItem::getMobileOrderId,order.getOrderId()));
            Collection<MobileOrderItemVO> wxOrderItemVOS = BeanCopyUtils.copyArrays(wxOrderItems, MobileOrderItemVO::new);
            // An order without items is still listed, with its item list left unset.
            if(CollectionUtils.isEmpty(wxOrderItemVOS)){
                vos.add(vo);
                continue;
            }
            //将商品的图片和名称等信息set进来以供显示
            for (MobileOrderItemVO wxOrderItemVO : wxOrderItemVOS) {
                // productId wins when both ids are present. A product or combo that no longer
                // exists leaves the name and image empty.
                if(wxOrderItemVO.getProductId() != null){
                    JkProduct product = productService.getById(wxOrderItemVO.getProductId());
                    if(product != null){
                        wxOrderItemVO.setProductName(product.getProductName());
                        wxOrderItemVO.setImage(product.getProductImage());
                    }
                }else if(wxOrderItemVO.getComboId() != null){
                    Combo combo = comboService.getById(wxOrderItemVO.getComboId());
                    if(combo != null){
                        wxOrderItemVO.setProductName(combo.getComboName());
                        wxOrderItemVO.setImage(combo.getImage());
                    }
                }
            }
            // The cast succeeds only if copyArrays hands back a List instance.
            vo.setOrderItemVOS((List<MobileOrderItemVO>) wxOrderItemVOS);
            vos.add(vo);
        }

        // Total, size and current are copied from the executed query so the client's pagination
        // matches it. Only the records are swapped for the view objects.
        Page<MobileOrderVO> voPage = new Page<>();
        voPage.setTotal(orderPage.getTotal());
        voPage.setSize(orderPage.getSize());
        voPage.setCurrent(orderPage.getCurrent());
        voPage.setRecords(vos);

        return voPage;
    }


    /**
     * 获取到一个订单明细
     * 包括订单下的商品项
     */
    @GetMapping("/getSelfOneOrder")
    public MobileOrderDetailVO getSelfOneOrder(@RequestParam("orderId") String orderId, HttpServletRequest request){
        // The order is loaded before the ownership check, so a nonexistent id yields an empty
        // detail object instead of an error.
        MobileOrder mobileOrder = mobileOrderMapper.selectById(orderId);
        if(Objects.isNull(mobileOrder)){
            return new MobileOrderDetailVO();
        }
        MobileOrderDetailVO vo = new MobileOrderDetailVO();
        BeanUtils.copyProperties(mobileOrder,vo);
        MobileAppUser mobileAppUser = JkSecurityUtil.getCurrentUser(request);
        // The caller must be logged in and must own the order. Otherwise a 401 ServiceException is
        // thrown.
        if(Objects.isNull(mobileAppUser)||!mobileAppUser.getId().equals(mobileOrder.getMobileUserId())){
            throw new ServiceException(401,"无权限访问");
        }
        if(mobileOrder.getStoreId()!=null){
            //存在店铺，查询店铺
            JkStore jkStore = storeService.getById(mobileOrder.getStoreId());
            vo.setJkStore(jkStore);
        }
        if(mobileOrder.getPhysioId()!=null){
            //存在康复师
            JkPhysio jkPhysio = physioService.getById(mobileOrder.getPhysioId());
            vo.setJkPhysio(jkPhysio);
        }
        //商品名称
        if(mobileOrder.getProductId()!=null){
            JkProduct jkProduct = productService.getById(mobileOrder.getProductId());
            if(jkProduct != null){
                vo.setProductName(jkProduct.getProductName());
            }
        }
        // The product, combo and course lookups all write productName in turn. If several ids are
        // set, the last one found wins: course title over combo name over product name.
        if(mobileOrder.getComboId()!=null){
            Combo combo = comboService.getById(mobileOrder.getComboId());
            if(combo != null){
                vo.setProductName(combo.getComboName());
            }
        }
        if(mobileOrder.getCourseId()!=null){
            Course course = courseMapper.selectById(mobileOrder.getCourseId());
            if(course != null){
                vo.setProductName(course.getTitle());
            }
        }
        // Items are enriched the same way as in the list endpoint. orderItemVOS is set only when
        // the order has at least one item.
        List<MobileOrderItem> wxOrderItems = mobileOrderItemMapper.selectList(new LambdaQueryWrapper<MobileOrderItem>()
                .eq(MobileOrderItem::getMobileOrderId, mobileOrder.getOrderId()));
        if(CollectionUtils.isNotEmpty(wxOrderItems)) {
            Collection<MobileOrderItemVO> wxOrderItemVOS = BeanCopyUtils.copyArrays(wxOrderItems, MobileOrderItemVO::new);
            //将商品的图片和名称等信息set进来以供显示
                for (MobileOrderItemVO wxOrderItemVO : wxOrderItemVOS) {
                    if(wxOrderItemVO.getProductId() != null){
                        JkProduct product = productService.getById(wxOrderItemVO.getProductId());
                        if(product != null){
                            wxOrderItemVO.setProductName(product.getProductName());
                            wxOrderItemVO.setImage(product.getProductImage());
                        }
                    }else if(wxOrderItemVO.getComboId() != null){
                        Combo combo = comboService.getById(wxOrderItemVO.getComboId());
                        if(combo != null){
                            wxOrderItemVO.setImage(combo.getImage());
                            wxOrderItemVO.setProductName(combo.getComboName());
                        }
                    }
                }
            vo.setOrderItemVOS((List<MobileOrderItemVO>) wxOrderItemVOS);
        }
        //获取用户信息
        MobileAppUser user = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>().eq(MobileAppUser::getId, mobileOrder.getMobileUserId()));
        // The user attached to the detail is re-read from the database by the order's user id, not
        // taken from the session object.
        vo.setMobileAppUser(user);
        return vo;
    }


    /**
     * 统计当前用户各状态订单数量：
     * 待付款、待发货、待收货/使用、待评价、退款
     */

    @GetMapping("/getSortSum")
    public JSONObject getSum(HttpServletRequest request){
        MobileAppUser mobileAppUser = JkSecurityUtil.getCurrentUser(request);
        JSONObject of = JSONObject.of();
        // One query loads every order of the caller, and all counts below are computed in memory
        // from that list.
        List<MobileOrder> list = mobileOrderMapper.selectList(new LambdaQueryWrapper<MobileOrder>().eq(MobileOrder::getMobileUserId, mobileAppUser.getId()));
        //需要将售前和售后分开
        List<MobileOrder> noAfterSales = list.stream().filter(mobileOrder -> mobileOrder.getAfterSaleStatus().equals(0)).collect(Collectors.toList());
        //待付款 unpaid
        long unpaid = noAfterSales.stream().filter(mobileOrder ->
                        OrderStatus.unpaid.name().equals(mobileOrder.getStatus()))
                .count();
        // Each of the first four counts uses only orders whose after-sale status is 0, under the
        // Chinese label keys the client reads.
        of.put("待付款",unpaid);
        long daifahuo = noAfterSales.stream().filter(mobileOrder -> OrderStatus.not_shipped.name().equals(mobileOrder.getStatus())).count();
        of.put("待发货",daifahuo);
        // Shipped goods and unverified services both count as awaiting receipt or use. Likewise
        // received and verified both count as awaiting review, which are the two statuses the
        // comment endpoint accepts.
        long daishouhuo = noAfterSales.stream().filter(mobileOrder -> OrderStatus.shipped.name().equals(mobileOrder.getStatus()) || OrderStatus.unverified.name().equals(mobileOrder.getStatus())).count();
        of.put("待收货/使用",daishouhuo);
        long daipingjia = noAfterSales.stream().filter(mobileOrder -> OrderStatus.received.name().equals(mobileOrder.getStatus()) || OrderStatus.verified.name().equals(mobileOrder.getStatus())).count();
        of.put("待评价",daipingjia);
        // The refund count runs over the full list, not the filtered one. An order with after-sale
        // status 3 is counted here whatever its order status. An order with 5, 6 or 7 falls in
        // neither this count nor the four above.
        ArrayList<Integer> integers = Lists.newArrayList(0, 5, 6,7);
        //售后状态不为0、5、6、7的订单计为退款
        long tuikuan = list.stream().filter(mobileOrder -> !integers.contains(mobileOrder.getAfterSaleStatus())).count();
        of.put("退款",tuikuan);
        return of;
    }

    /**
     * 评论,将订单状态改为commented,同时给用户加积分
     */
    @PostMapping("/comment")
    @Transactional(rollbackFor = Exception.class)
    public ResultData comment(@Validated @RequestBody OrderReview review, HttpServletRequest request){
        // A review needs three things, checked in order: the order must exist, the caller must own
        // it (403 otherwise), and its status must be received or verified.
        MobileOrder wxOrder = mobileOrderMapper.selectById(review.getOrderId());
        if(Objects.isNull(wxOrder)){
            throw new ServiceException("无此订单");
        }
        MobileAppUser mobileAppUser = JkSecurityUtil.getCurrentUser(request);
        if(Objects.isNull(mobileAppUser)||!mobileAppUser.getId().equals(wxOrder.getMobileUserId())){
            throw new ServiceException(403,"无权访问");
        }
        //只有已收货或已核销的订单可评价
        if(!OrderStatus.received.name().equals(wxOrder.getStatus()) && !OrderStatus.verified.name().equals(wxOrder.getStatus())){
            throw new ServiceException("该订单不可评价");
        }
        //加积分操作
        MobileAppUser wxUser = mobileAppUserMapper.selectOne(new LambdaQueryWrapper<MobileAppUser>()
                .eq(MobileAppUser::getId, wxOrder.getMobileUserId()));
        if(Objects.isNull(wxUser)){
            throw new ServiceException("数据出现异常");
        }
        // The increment runs in SQL, so it does not depend on the points value in wxUser. wxUser
        // only proves the row exists. Because the method rolls back on any Exception, a failure in
        // the insert or status update below also undoes this point.
        mobileAppUserMapper.update(null, new LambdaUpdateWrapper<MobileAppUser>()
                .setSql("points = points + 1").eq(MobileAppUser::getId, wxUser.getId()));
        // The review is stored as it came in the request body.
        reviewMapper.insert(review);

        // Setting commented means the status check above rejects any later review of the same
        // order.
        wxOrder.setStatus(OrderStatus.commented.name());
        mobileOrderMapper.updateById(wxOrder);
        return ResultData.success();
    }
}
