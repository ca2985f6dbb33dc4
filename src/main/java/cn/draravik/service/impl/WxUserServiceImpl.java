package cn.draravik.service.impl;

import cn.draravik.entity.po.MobileAppUser;
import cn.draravik.mapper.MobileAppUserMapper;
import cn.draravik.service.WxUserService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class WxUserServiceImpl extends ServiceImpl<MobileAppUserMapper, MobileAppUser> implements WxUserService {

    @Override
    public void bindPhone(String phoneNumber, Integer userId) {
        lambdaUpdate().set(MobileAppUser::getPhoneNumber, phoneNumber).eq(MobileAppUser::getId, userId).update();
    }
}
