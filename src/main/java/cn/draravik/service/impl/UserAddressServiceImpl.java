package cn.draravik.service.impl;

import cn.draravik.entity.po.MobileUserAddress;
import cn.draravik.mapper.MobileUserAddressMapper;
import cn.draravik.service.UserAddressService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class UserAddressServiceImpl extends ServiceImpl<MobileUserAddressMapper, MobileUserAddress> implements UserAddressService {
}
